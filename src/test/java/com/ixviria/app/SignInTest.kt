package com.ixviria.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixviria.app.ui.SignedIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import server.StandInServer

/** Sign-in and password change through the app, from its first screen, against the stand-in.
 *  The screen is phone-sized so the sign-in button is not below the fold. */
@Config(qualifiers = "w411dp-h891dp")
@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()
    private lateinit var server: StandInServer

    @Before fun setUp() {
        Fixtures.reset()
        server = Fixtures.server()
    }

    @After fun tearDown() = server.stop()

    private fun text(id: Int) = ui.activity.getString(id)

    private fun shows(id: Int) = ui.waitUntil(5_000) { ui.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty() }

    /** The main tabs are up: the Me tab's label shows. */
    private fun onMain() = ui.waitUntil(5_000) { ui.onAllNodesWithText(text(R.string.tab_me)).fetchSemanticsNodes().isNotEmpty() }

    private fun type(label: Int, value: String) = ui.onNodeWithText(text(label)).performTextReplacement(value)

    private fun signIn(account: String, password: String) {
        type(R.string.login_account, account)
        type(R.string.login_password, password)
        ui.onNodeWithText(text(R.string.login_button)).performClick()
    }

    @Test fun refusalsShowTheirMessage() {
        // The refusals come in turn: empty fields, a wrong password for demo, the old account's
        // expired message, then the case with no server.
        ui.onNodeWithText(text(R.string.login_button)).performClick()
        shows(R.string.err_empty)
        signIn("demo", "demo9999")
        shows(R.string.err_wrong)
        signIn("old", "old12345")
        shows(R.string.err_expired)
        // With no server to ask, a test shop's refusal can only come from the phone.
        server.stop()
        signIn("test01", "not-its-password")
        shows(R.string.err_wrong)
        // No refusal, online or offline, left an account saved in Prefs.
        assertNull(Prefs(Fixtures.app).account())
    }

    @Test fun serverAccountSignsInAndItsChangedPasswordIsTheNextOne() {
        Fixtures.setupDone()
        signIn("demo", "demo1234")
        onMain()
        ui.onNodeWithText(text(R.string.tab_me)).performClick()
        ui.onNodeWithText(text(R.string.menu_password)).performScrollTo().performClick()

        type(R.string.pw_current, "demo1234")
        // With the right current password, "short" still fails on length. The next try keeps a
        // valid new password and fails only on the wrong current one.
        type(R.string.pw_new, "short")
        type(R.string.pw_repeat, "short")
        ui.onNodeWithText(text(R.string.save)).performClick()
        shows(R.string.pw_err_short)
        type(R.string.pw_current, "wrong-one")
        type(R.string.pw_new, "fresh123")
        type(R.string.pw_repeat, "fresh123")
        ui.onNodeWithText(text(R.string.save)).performClick()
        shows(R.string.pw_err_current)
        type(R.string.pw_current, "demo1234")
        ui.onNodeWithText(text(R.string.save)).performClick()
        shows(R.string.logout) // back on Me
        assertTrue(Fixtures.toasted(text(R.string.pw_changed)))

        ui.onNodeWithText(text(R.string.logout)).performScrollTo().performClick()
        // The first tap shows a second logout label, and onLast takes that later node to confirm.
        ui.onAllNodesWithText(text(R.string.logout)).onLast().performClick()
        shows(R.string.login_button)
        signIn("demo", "demo1234")
        // After the change, the old password is refused and only fresh123 opens the main tabs.
        shows(R.string.err_wrong)
        signIn("demo", "fresh123")
        onMain()
    }

    @Test fun signInFillsInOnceWhatARecordLacksFromItsSms() {
        Fixtures.grantSms()
        val store = PaymentStore.get(Fixtures.app)
        // A record whose notification was cut short of the balance, and the SMS that has it all.
        fun lacking(code: String): String {
            val full = Fixtures.receipt(code)
            val short = full.substringBefore(" New M-PESA balance")
            // The record is parsed from the text cut before the balance, so its balanceCents
            // starts at -1, as the last assertion shows. The full SMS joins the inbox rows with
            // the current time.
            store.insertIfNew("R:$code", MpesaParser.parse("MPESA", short), "MPESA", System.currentTimeMillis(), "notif")
            FakeInbox.rows += listOf(arrayOf<Any>("MPESA", full, System.currentTimeMillis()))
            return "R:$code"
        }
        // Installs the fake inbox provider with no rows first; lacking then appends to
        // FakeInbox.rows, which the provider reads on every query.
        Fixtures.inbox()
        val first = lacking("QK12ABC500")
        signIn("demo", "demo1234")
        shows(R.string.setup_title)
        // 500_000 cents is the Ksh5,000.00 balance that the full receipt states.
        ui.waitUntil(5_000) { store.get(first).balanceCents == 500_000L }
        // Later starts, as each opening of the app makes, leave it be.
        val later = lacking("QK12ABC501")
        SignedIn.start(Fixtures.app)
        // Gives any background work from this second start half a second; the record must still
        // lack its balance after it.
        Thread.sleep(500)
        assertEquals(-1L, store.get(later).balanceCents)
    }
}
