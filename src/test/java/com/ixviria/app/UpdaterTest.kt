package com.ixviria.app

import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ixviria.app.ui.IxviRiaTheme
import com.ixviria.app.ui.MeScreen
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule val compose = createComposeRule()
    private val app = Fixtures.app
    private var server: StandInServer? = null

    @Before fun setUp() {
        Fixtures.reset()
        Fixtures.localSession()
    }

    @After fun tearDown() {
        server?.stop()
    }

    /** Starts the stand-in offering version [code]. */
    private fun serve(code: Int) {
        // A fresh file for each server keeps the offered version apart from
        // stubs/standin.properties.
        val state = Files.createTempFile("standin", ".properties")
        Files.writeString(state, "version.code=$code\nversion.name=9.$code\nversion.notes=Fixes\n")
        server = StandInServer.start(0, state).also { Api.base = "http://127.0.0.1:${it.port()}/" }
    }

    /** Installer sessions committed for [code]: each commit reports back to UpdateReceiver. */
    private fun commits(code: Int) = shadowOf(app).broadcastIntents
        .count { it.action == "com.ixviria.app.UPDATE_STATUS" && it.getIntExtra("code", 0) == code }

    @Test fun meSaysUpToDateWhenTheServerIsNotNewer() {
        serve(Updater.installedVersionCode(app))
        compose.setContent { IxviRiaTheme { MeScreen({}, {}, {}, {}, {}) } }
        compose.onNodeWithText(app.getString(R.string.menu_check_update)).performScrollTo().performClick()
        val latest = app.getString(R.string.update_latest, Updater.versionName(app))
        compose.waitUntil(10_000) { Fixtures.toasted(latest) }
        // An equal version commits no installer session.
        assertEquals(0, commits(Updater.installedVersionCode(app)))
    }

    @Test fun newerVersionInstallsAndOneThatFailedWaitsForTheUser() {
        // Port 1 has nothing listening, so the user's check reports FAILED.
        Api.base = "http://127.0.0.1:1/"
        assertEquals(Updater.Check.FAILED, Updater.check(app, true))
        // One above the installed code, so the server's version is newer.
        val code = Updater.installedVersionCode(app) + 1
        serve(code)
        assertEquals(Updater.Check.INSTALLING, Updater.check(app, false))
        assertEquals(1, commits(code))
        assertEquals("Fixes", Prefs(app).updateNotes())
        // Reports the commit as failed, as the installer would through the receiver.
        UpdateReceiver().onReceive(app, Intent("com.ixviria.app.UPDATE_STATUS")
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE).putExtra("code", code))
        // The automatic check, passed false, now treats the failed code as nothing to install and
        // commits nothing more.
        assertEquals(Updater.Check.UP_TO_DATE, Updater.check(app, false))
        assertEquals(1, commits(code))
        // The user's own check from Me still tries it again.
        assertEquals(Updater.Check.INSTALLING, Updater.check(app, true))
        assertEquals(2, commits(code))
    }
}
