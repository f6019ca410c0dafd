/*
 * Fires Watchdog's receiver directly with a local session and SMS granted, then runs the announcer
 * it starts through Speech. The first test plants receipts in the fake inbox around the last alive
 * time, then reads how each one ended in the store and in the missed count in Prefs. The others
 * check that a signed-out session leaves no alarm and no service, and that Home's missed warning
 * goes away once dismissed.
 */
package com.ixviria.app

import android.app.AlarmManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixviria.app.ui.HomeScreen
import com.ixviria.app.ui.IxviRiaTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WatchdogTest {
    @get:Rule val compose = createComposeRule()
    private val app = Fixtures.app

    @Before fun setUp() {
        Fixtures.reset()
        Fixtures.localSession()
        Fixtures.grantSms()
    }

    @After fun tearDown() = Speech.stop()

    @Test fun receiptsThatCameWhileDownAreSaidLateOrCountedMissed() {
        val now = System.currentTimeMillis()
        // Alive an hour ago, so every inbox row below is newer and came while the announcer was
        // down.
        Prefs(app).setAliveAt(now - 3_600_000L)
        // Handled when it came, so it is neither said again nor counted.
        Fixtures.handle(Fixtures.receipt("QK12ABC300", "700.00"), now - 300_000L)
        // Worked case: 301, from 30 minutes ago, is recorded as missed; 300 was handled already;
        // 303 comes from a phone number rather than MPESA and is not stored under S:; 302, from a
        // minute ago, is said late.
        Fixtures.inbox(
            arrayOf("MPESA", Fixtures.receipt("QK12ABC301"), now - 1_800_000L),
            arrayOf("MPESA", Fixtures.receipt("QK12ABC300", "700.00"), now - 300_000L),
            arrayOf("0712345678", Fixtures.receipt("QK12ABC303"), now - 120_000L),
            arrayOf("MPESA", Fixtures.receipt("QK12ABC302"), now - 60_000L))
        Watchdog().onReceive(app, Intent(app, Watchdog::class.java))
        // While signed in, the receiver arms its next alarm.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
        Speech.runService()
        assertEquals(listOf("Earlier payment: 1250 shillings received"), Speech.spoken(1))
        val prefs = Prefs(app)
        Speech.waitFor { prefs.missedCount() > 0 }
        val store = PaymentStore.get(app)
        assertEquals("late", store.get("R:QK12ABC302").announce)
        assertEquals("missed", store.get("R:QK12ABC301").announce)
        assertNull(store.get("S:QK12ABC303"))
        assertEquals(1, prefs.missedCount())
        // missedLastAt holds the time of the missed receipt, 30 minutes back.
        assertEquals(now - 1_800_000L, prefs.missedLastAt())
    }

    @Test fun signedOutWatchdogIsNotReArmedNorStartsTheAnnouncer() {
        // With no session, the receiver neither re-arms nor starts anything.
        Prefs(app).clearSession()
        Watchdog().onReceive(app, Intent(app, Watchdog::class.java))
        assertNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test fun homeWarnsOfMissedPaymentsUntilDismissed() {
        // Seeds two missed payments for the warning that Home shows.
        Prefs(app).addMissed(2, System.currentTimeMillis())
        compose.setContent { IxviRiaTheme { HomeScreen({}, {}, {}, {}) } }
        compose.onNodeWithText("Payments not announced: 2", substring = true).assertExists()
        compose.onNodeWithText(app.getString(R.string.dismiss_missed)).performClick()
        // The count is re-read on Home's 2.5 s tick.
        compose.mainClock.advanceTimeBy(3000)
        compose.onNodeWithText("Payments not announced", substring = true).assertDoesNotExist()
        compose.onNodeWithText(app.getString(R.string.dismiss_missed)).assertDoesNotExist()
    }
}
