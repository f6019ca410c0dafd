/*
 * Drives MainActivity under Robolectric from a phone-only session. Each test resets the store,
 * saves a local session and launches the activity itself, then reads the Compose tree through a
 * rule that has no activity of its own. Permissions, started services and notification channels
 * are checked on Robolectric shadows. Speech runs AnnouncerService on the intents the app sent and
 * reads what its engine said. tearDown destroys that service instance before closing the scenario,
 * because Speech keeps it in a static field that the next test would otherwise reuse.
 */
package com.ixviria.app

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Opening the app signed in: the first-run checklist, the announcer that listening starts, the app's language. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * An empty rule launches nothing, so open() decides when MainActivity starts, after each test
     * has set its preferences and inbox.
     */
    @get:Rule val ui = createEmptyComposeRule()
    private val app = Fixtures.app
    /**
     * Stays null until open() runs, so tearDown closes a scenario only for tests that launched
     * one.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        Fixtures.reset()
        Fixtures.localSession()
    }

    @After fun tearDown() {
        Speech.stop()
        scenario?.close()
    }

    private fun open() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /**
     * Throws a timeout, failing the test, if no node carries the text within 5 s.
     */
    private fun shows(text: String) = ui.waitUntil(5_000) { ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun startListeningAsksForSmsFirstThenGoesOnAndStartsTheAnnouncer() {
        open()
        val go = ui.onNodeWithText(app.getString(R.string.setup_go))
        go.performScrollTo().performClick()
        // Without SMS access, the first tap on Go only requests Setup.SMS_PERMISSIONS. The
        // checklist stays up, and peekNextStartedService, which leaves the queue untouched, finds
        // no service started.
        scenario!!.onActivity { assertArrayEquals(Setup.SMS_PERMISSIONS, shadowOf(it).lastRequestedPermission.requestedPermissions) }
        ui.onNodeWithText(app.getString(R.string.setup_title)).assertExists()
        assertNull(shadowOf(app).peekNextStartedService())
        Fixtures.grantSms()
        // Done, the SMS step shows a check for its number 1 and keeps Allow on an outlined button, beside the notification step's.
        ui.waitUntil(5_000) { ui.onAllNodesWithText("1").fetchSemanticsNodes().isEmpty() }
        assertEquals(2, ui.onAllNodesWithText(app.getString(R.string.btn_allow)).fetchSemanticsNodes().size)
        go.performClick()
        shows(app.getString(R.string.tab_me))
        // nextStartedService takes the intent off the queue, so this reads the announcer start
        // made by the second tap on Go.
        assertEquals(AnnouncerService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test fun openingTheAppCatchesUpOnceOnWhatCameWhileTheAnnouncerWasDown() {
        Fixtures.setupDone()
        val now = System.currentTimeMillis()
        // Worked case: alive an hour ago, so both inbox receipts came while the announcer was
        // down. The one from a minute ago (Ksh1,250.00) is said as an earlier payment. The one
        // from 20 minutes ago (Ksh2,500.00) is recorded as missed and counted once.
        Prefs(app).setAliveAt(now - 3_600_000L)
        Fixtures.inbox(
            arrayOf("MPESA", Fixtures.receipt("QK12ABC310", "2,500.00"), now - 1_200_000L),
            arrayOf("MPESA", Fixtures.receipt("QK12ABC311"), now - 60_000L))
        open()
        shows(app.getString(R.string.tab_me))
        // Hands the start that MainActivity sent on opening to a service instance; Speech.spoken
        // then brings its engine up.
        Speech.runService()
        assertEquals(listOf("Earlier payment: 1250 shillings received"), Speech.spoken(1))
        val store = PaymentStore.get(app)
        Speech.waitFor { Prefs(app).missedCount() > 0 }
        assertEquals("missed", store.get("R:QK12ABC310").announce)
        assertEquals(1, Prefs(app).missedCount())

        // Started again while it runs, it looks back at nothing; the preview sent after is said once that is done.
        FakeInbox.rows += listOf(arrayOf<Any>("MPESA", Fixtures.receipt("QK12ABC312"), System.currentTimeMillis()))
        AnnouncerService.start(app)
        Speech.runService()
        AnnouncerService.send(app, Intent(AnnouncerService.PREVIEW).putExtra("text", "Preview"))
        Speech.runService()
        // The second phrase spoken is the preview, and the receipt added after the first look-back
        // is never stored.
        assertEquals("Preview", Speech.spoken(2)[1])
        assertNull(store.get("R:QK12ABC312"))
    }

    @Test fun languagePickedOnMeRendersTheAppAndNamesItsChannelsInIt() {
        Fixtures.setupDone()
        open()
        ui.onNodeWithText(app.getString(R.string.tab_me)).performClick()
        ui.onNodeWithText(app.getString(R.string.menu_language)).performScrollTo().performClick()
        // Picking Kiswahili changes the tab labels and renames the service notification channel.
        ui.onNodeWithText("Kiswahili").performClick()
        shows("Mimi")
        assertEquals("Inasikiliza malipo",
            app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("ixviria_service").name)
    }
}
