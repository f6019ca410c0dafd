package com.ixviria.app.ui

import android.content.Context
import com.ixviria.app.PaymentStore

// Loads the totals for the current filter.
internal class TotalsQuery(private val ctx: Context, private val filter: PaymentStore.Filter) {
    /**
     * Blocking store query that recomputes the totals on each call.
     */
    operator fun invoke(): PaymentStore.Totals = PaymentStore.get(ctx).totals(filter)
}
