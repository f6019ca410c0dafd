package com.ixviria.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState

// Loads the speaker list; a failed request leaves the current list as it is.
suspend fun loadSpeakers(ctx: Context, speakers: MutableState<List<Speaker>>) {
    // Any failure keeps the old list, so a flaky network never blanks what is already shown.
    val r = Server.speakers(ctx)
    if (r.ok()) speakers.value = Speaker.list(r.list())
}
