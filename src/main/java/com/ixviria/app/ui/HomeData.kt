package com.ixviria.app.ui

/** What the Home screen shows, loaded in one pass. */
class HomeData(val today: LongArray, val recent: List<PaymentRow>, val toCheck: Long)
