package com.ixviria.app.ui

import android.content.Context
import com.ixviria.app.PaymentStore

// Loads the per-day totals for the current filter.
internal class DayTotalsQuery(private val ctx: Context, private val filter: PaymentStore.Filter) {
    /**
     * Each pair holds a day key and that day's total for the filter.
     */
    operator fun invoke(): List<Pair<Long, Double>> = PaymentStore.get(ctx).dayTotals(filter)
}
