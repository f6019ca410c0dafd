package com.ixviria.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixviria.app.Api

// Adds a speaker by serial number. On success passes the server's sn (or the given one) to onAdded,
// otherwise shows the server's error text.
suspend fun submitSpeaker(ctx: Context, sn: String, onAdded: (String) -> Unit, busy: MutableState<Boolean>, error: MutableState<String>) {
    val r = Server.call(ctx, "POST", "speakers", Api.obj("sn", sn))
    // busy is cleared before the result is checked, so the spinner stops on both success and
    // failure.
    busy.value = false
    if (r.ok()) onAdded(r.json.optString("sn", sn)) else error.value = Server.errorText(ctx, r)
}
