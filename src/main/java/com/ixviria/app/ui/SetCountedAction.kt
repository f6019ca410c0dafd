/*
 * Flips a record's counted flag in the payment store, passing its current personal flag along.
 */
package com.ixviria.app.ui

import android.content.Context
import com.ixviria.app.PaymentStore

// Toggles whether the record is counted.
internal class SetCountedAction(private val ctx: Context, private val r: PaymentStore.Record) {
    operator fun invoke() {
        // The new value is the opposite of this record's held counted value, not a fresh store
        // read.
        PaymentStore.get(ctx).setCounted(r.id, !r.counted, r.personal)
    }
}
