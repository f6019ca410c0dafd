package com.ixviria.app.ui

import android.content.Context

import com.ixviria.app.Api
import com.ixviria.app.Prefs
import com.ixviria.app.R
import com.ixviria.app.SpeakerLink

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Server calls made with the stored session token, run on the IO dispatcher.
 */
object Server {
    /**
     * Returns a 401 "session" error without touching the network when no token is stored, so
     * callers treat a missing token and a rejected one alike.
     */
    suspend fun call(c: Context, method: String, path: String, body: JSONObject? = null): Api.Response =
        withContext(Dispatchers.IO) {
            // Prefs is opened inside the IO context, so token reads and the drop on 401 stay off
            // the caller's thread.
            val prefs = Prefs(c)
            // The error body carries "session", which errorText maps to the login prompt.
            val tok = prefs.token() ?: return@withContext Api.Response(401, Api.obj("error", "session"))
            Api.call(method, path, body, tok).also {
                // A rejected token is dropped here, once, so every screen does not have to.
                if (it.status == 401) prefs.dropToken()
            }
        }

    /** Refreshes the speaker list from the server. */
    suspend fun speakers(c: Context) = withContext(Dispatchers.IO) { SpeakerLink.refresh(c) }

    /** What a failed speaker call maps to on screen. */
    fun errorText(c: Context, r: Api.Response): String = c.getString(
        when (r.error()) {
            "session" -> R.string.speaker_login_needed
            "taken" -> R.string.speaker_err_taken
            "language_fixed", "language" -> R.string.speaker_err_language
            "too_many_speakers" -> R.string.speaker_err_too_many
            "not_found" -> R.string.speaker_err_not_found
            "offline" -> R.string.speaker_err_offline
            else -> R.string.err_network
        }
    )
}
