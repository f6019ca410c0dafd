package com.ixviria.app.ui

import android.content.Context
import com.ixviria.app.PaymentStore

// Loads the page of records following the given tail record.
internal class RecordsNextPage(
    private val ctx: Context,
    private val filter: PaymentStore.Filter,
    private val tail: PaymentStore.Record,
) {
    /**
     * Keyset paging that resumes after the tail's time and id, so rows sharing a time are neither
     * skipped nor repeated.
     */
    operator fun invoke(): List<PaymentStore.Record> {
        return PaymentStore.get(ctx).list(filter, tail.`when`(), tail.id, 60)
    }
}
