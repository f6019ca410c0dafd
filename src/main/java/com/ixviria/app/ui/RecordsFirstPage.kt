package com.ixviria.app.ui

import android.content.Context
import com.ixviria.app.PaymentStore

// Loads the first page of records for the current filter.
internal class RecordsFirstPage(
    private val ctx: Context,
    private val filter: PaymentStore.Filter,
    private val want: Int,
) {
    /**
     * Starts with 0L and a null id, so the page begins before any tail record; returns at most
     * want rows.
     */
    operator fun invoke(): List<PaymentStore.Record> {
        return PaymentStore.get(ctx).list(filter, 0L, null, want)
    }
}
