/*
 * Gathers today's stats, the five latest records and the to-check count from PaymentStore into one
 * HomeData.
 */
package com.ixviria.app.ui

import android.content.Context
import com.ixviria.app.PaymentStore

suspend fun loadHomeData(context: Context): HomeData {
    val db = PaymentStore.get(context)
    return HomeData(db.todayStats(), db.recent(5), db.toCheckCount())
}
