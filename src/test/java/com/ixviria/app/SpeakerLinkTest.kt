/*
 * Routes freshly handled receipts through PaymentRouter with a server session and a refreshed
 * speaker cache, and checks which path announced each one. The phone's voice is a lambda that
 * records phrases, so the size of said shows whether the phone spoke.
 */
package com.ixviria.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class SpeakerLinkTest {
    private val app = Fixtures.app
    private lateinit var server: StandInServer
    private val said = mutableListOf<String>()

    @Before fun setUp() {
        Fixtures.reset()
        server = Fixtures.server()
        Fixtures.signIn()
        // The bound speakers, cached as the speaker screens do, are what sends payments to the server.
        SpeakerLink.refresh(app)
    }

    @After fun tearDown() = server.stop()

    /** Handles a new receipt and routes it, with the phone's voice recorded in [said]. */
    private fun announce(code: String) =
        PaymentRouter.announce(app, Fixtures.handle(Fixtures.receipt(code))!!) { said += it }

    @Test fun connectedSpeakerAnnouncesElseThePhoneBacksUp() {
        // With WS1001 online, the server announces and the phone says nothing. Going offline, then
        // losing the server, each fall back to the phone once.
        assertEquals("speaker", announce("QK12ABC401"))
        assertEquals(emptyList<String>(), said)
        assertEquals("speaker", PaymentStore.get(app).get("R:QK12ABC401").announce)
        server.setOnline("WS1001", false)
        assertEquals("backup", announce("QK12ABC402"))
        assertEquals(1, said.size)
        server.stop()
        assertEquals("backup", announce("QK12ABC403"))
        assertEquals(2, said.size)
    }

    @Test fun sessionEndedOnTheServerDropsTokenAndPhoneSpeaks() {
        // Ends the session on the server behind the app's back; the next route backs up on the
        // phone and leaves no token saved.
        Api.call("POST", "logout", null, Prefs(app).token())
        assertEquals("backup", announce("QK12ABC404"))
        assertEquals(1, said.size)
        assertNull(Prefs(app).token())
    }
}
