package com.ixviria.app.ui

import android.content.Context
import com.ixviria.app.Inbox

// Imports payments from the inbox and returns how many were added.
internal class ImportPaymentsTask(private val ctx: Context) {
    operator fun invoke(): Int {
        // Passes 0L and 1 through unchanged; the result is the number of payments added.
        return Inbox.importPayments(ctx, 0L, 1)
    }
}
