package com.ixviria.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixviria.app.ui.IxviRiaTheme
import com.ixviria.app.ui.Speaker
import com.ixviria.app.ui.SpeakerScreen
import com.ixviria.app.ui.SpeakersScreen
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import server.StandInServer

/** The Speakers tab and one speaker's screen, against the server stand-in. */
@RunWith(AndroidJUnit4::class)
class SpeakersScreenTest {
    // Effects resume on the test thread, which has the main looper the screens' toasts need (the
    // default unconfined dispatcher resumes them on the IO thread that answered).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())
    private lateinit var server: StandInServer
    /**
     * Holds the serial passed to the open-speaker callback, and stays null until an add succeeds.
     */
    private var opened: String? = null
    /**
     * Set by the callback that the tab's sign-in prompt calls when there is no server session.
     */
    private var signedOut = false

    @Before fun setUp() {
        Fixtures.reset()
        server = Fixtures.server()
    }

    @After fun tearDown() = server.stop()

    private fun str(id: Int) = Fixtures.app.getString(id)
    /**
     * The first callback receives a serial to open, and the second is the one the sign-in prompt
     * calls.
     */
    private fun tab() = rule.setContent { IxviRiaTheme { SpeakersScreen({ opened = it }, { signedOut = true }) } }
    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    private fun waitToast(id: Int) = rule.waitUntil(5_000) { Fixtures.toasted(str(id)) }
    /**
     * Refreshes the cache from the server before reading, so the list reflects changes the screen
     * just made.
     */
    private fun serverSpeakers() = Speaker.list(SpeakerLink.refresh(Fixtures.app).list())

    @Test fun listsTheShopsSpeakersAndAddsOneBySerial() {
        Fixtures.signIn()
        tab()
        waitFor("Speaker G4002")
        rule.onNodeWithText("Speaker WS1001").assertExists()
        rule.onNodeWithText("Online · 86%").assertExists()
        rule.onNodeWithText("Offline since", substring = true).assertExists()
        rule.onNodeWithText("4G").assertExists()

        rule.onNodeWithText(str(R.string.speaker_add)).performClick()
        rule.onNodeWithText(str(R.string.speaker_add_help)).assertExists()
        val field = rule.onNode(hasSetTextAction())
        for ((typed, error) in listOf("ws1004" to R.string.speaker_err_taken, "WS9999" to R.string.speaker_err_not_found)) {
            field.performTextReplacement(typed)
            rule.onNodeWithText(str(R.string.speaker_add_button)).performClick()
            waitFor(str(error))
        }
        assertNull(opened)
        // Spaces and lower case are normalised: " ws1005 " is bound and opened as WS1005.
        field.performTextReplacement(" ws1005 ")
        rule.onNodeWithText(str(R.string.speaker_add_button)).performClick()
        rule.waitUntil(5_000) { opened != null }
        assertEquals("WS1005", opened)
        assertTrue(serverSpeakers().any { it.sn == "WS1005" })
    }

    @Config(qualifiers = "w411dp-h891dp") // a phone's height, so the mode rows are laid out
    @Test fun chosenModeDecidesWhereTheNextPaymentIsSaid() {
        Fixtures.signIn()
        tab()
        waitFor("Speaker WS1001")
        val said = mutableListOf<String>()
        // A PaymentRouter.Voice written as a lambda, recording what the phone would say.
        val voice = PaymentRouter.Voice { said += it }

        rule.onNodeWithText(str(R.string.mode_phone)).performClick()
        // The mode chosen on the tab applies straight away to the next routed payment.
        assertEquals("phone", PaymentRouter.announce(Fixtures.app, Fixtures.handle(Fixtures.receipt("SCA1B2C3D4"))!!, voice))
        assertEquals(1, said.size)
        // Nothing went to the server.
        assertNull(Prefs(Fixtures.app).sp.getString("fwd_last", null))

        rule.onNodeWithText(str(R.string.mode_speaker)).performClick()
        assertEquals("speaker", PaymentRouter.announce(Fixtures.app, Fixtures.handle(Fixtures.receipt("SCA1B2C3D5"))!!, voice))
        // said stays at one, since in speaker mode the second payment goes to the server.
        assertEquals(1, said.size)
    }

    @Test fun withoutServerSessionAsksToSignIn() {
        Fixtures.localSession()
        tab()
        rule.onNodeWithText(str(R.string.speaker_login_needed)).assertExists()
        rule.onNodeWithText(str(R.string.speaker_login_button)).performClick()
        // The prompt's button called the second callback.
        assertTrue(signedOut)
    }

    @Test fun speakerScreenChangesLanguageTestsAndUnbinds() {
        Fixtures.signIn()
        SpeakerLink.refresh(Fixtures.app)
        var back = false
        rule.setContent { IxviRiaTheme { SpeakerScreen("WS1001", { back = true }, {}) } }

        rule.onNodeWithText("English").performClick()
        waitToast(R.string.speaker_language_set)
        // Picking English is sent to the server, and the refreshed list shows language "en".
        assertEquals("en", serverSpeakers().first { it.sn == "WS1001" }.language)

        // Invokes OnClick as a semantics action rather than a touch gesture.
        rule.onNodeWithText(str(R.string.speaker_test)).performSemanticsAction(SemanticsActions.OnClick)
        waitToast(R.string.speaker_test_sent)
        // Still shown online, but no longer connected: the server's refusal comes back as its text.
        server.setOnline("WS1001", false)
        rule.onNodeWithText(str(R.string.speaker_test)).performSemanticsAction(SemanticsActions.OnClick)
        waitToast(R.string.speaker_err_offline)

        rule.onNodeWithText(str(R.string.speaker_unbind)).performSemanticsAction(SemanticsActions.OnClick)
        // Two nodes carry the unbind text, and only the one inside the dialog confirms.
        rule.onNode(hasText(str(R.string.speaker_unbind)) and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(5_000) { back }
        // Once unbound, the screen goes back and the server no longer lists WS1001.
        assertFalse(serverSpeakers().any { it.sn == "WS1001" })
    }
}
