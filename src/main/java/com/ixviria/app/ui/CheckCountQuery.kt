package com.ixviria.app.ui

import android.content.Context
import com.ixviria.app.PaymentStore

// Counts the records still to be checked.
internal class CheckCountQuery(private val ctx: Context) {
    /**
     * Blocking store query; no filter applies here.
     */
    operator fun invoke(): Long = PaymentStore.get(ctx).toCheckCount()
}
