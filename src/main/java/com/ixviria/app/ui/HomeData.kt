package com.ixviria.app.ui

import com.ixviria.app.PaymentStore

/** What the Home screen shows, loaded in one pass. */
class HomeData(val today: LongArray, val recent: List<PaymentStore.Record>, val toCheck: Long)
