package com.ixviria.app.ui

import android.content.Context
import android.content.Intent

import com.ixviria.app.Api
import com.ixviria.app.AnnouncerService
import com.ixviria.app.Inbox
import com.ixviria.app.Prefs
import com.ixviria.app.Setup
import com.ixviria.app.Updater
import com.ixviria.app.Watchdog

/** Everything that happens once a session is in hand. */
object SignedIn {
    /** Starts listening only when SMS permission is granted and the service is not yet
     *  running, so it is safe to call again on a permission grant. */
    fun start(c: Context) {
        // The SMS grant and the running check are both required, so a repeat call never starts a
        // second listener.
        if (Setup.smsGranted(c) && !AnnouncerService.isRunning()) startListening(c)
        Inbox.backfillOnce(c)
        Inbox.backfillExpensesOnce(c)
        // Scheduled on every start with a 60 second value.
        Watchdog.schedule(c, 60_000L)
        // Seed on first-ever run with the installed version.
        val prefs = Prefs(c)
        // Zero means no version has been recorded yet; later runs keep the stored value so an
        // upgrade can be told apart from a fresh install.
        if (prefs.lastRunVersionCode() == 0) prefs.setLastRunVersionCode(Updater.installedVersionCode(c))
    }

    fun startListening(c: Context) {
        // Start failures are swallowed so signing in still completes when the service cannot
        // start.
        try { AnnouncerService.start(c) } catch (_: Exception) {}
    }

    /** Pick up a newly saved voice without recreating the service. A no-op while it is not
     *  running. */
    fun reloadVoice(c: Context) {
        if (AnnouncerService.isRunning())
            try { c.startService(Intent(c, AnnouncerService::class.java)
                .setAction(AnnouncerService.RELOAD)) } catch (_: Exception) {}
    }

    /**
     * Local session state is cleared at once; the server logout runs on its own thread with a 5
     * second timeout and its result is ignored.
     */
    fun logout(c: Context) {
        val prefs = Prefs(c)
        // The token is read before clearSession, which would otherwise leave nothing to send.
        prefs.token()?.let { t -> Thread { Api.call("POST", "logout", null, t, 5_000) }.start() }
        prefs.clearSession()
        // Stop the announcer too.
        try { c.startService(Intent(c, AnnouncerService::class.java).setAction(AnnouncerService.STOP)) }
        catch (_: Exception) {}
    }
}
