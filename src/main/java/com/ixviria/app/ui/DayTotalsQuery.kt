package com.ixviria.app.ui

import android.content.Context
import com.ixviria.app.PaymentStore

// Loads the per-day totals for the current filter.
internal class DayTotalsQuery(private val ctx: Context, private val filter: PaymentStore.Filter) {
    /**
     * Each day's totals for the filter, keyed yyyy-MM-dd as Fmt.dayKey gives it.
     */
    operator fun invoke(): Map<String, PaymentStore.Totals> = PaymentStore.get(ctx).dayTotals(filter)
}
