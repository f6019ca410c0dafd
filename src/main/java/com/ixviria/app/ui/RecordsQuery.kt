package com.ixviria.app.ui

import android.content.Context
import com.ixviria.app.PaymentStore
import com.ixviria.app.R
import java.util.Calendar

/**
 * The filter behind the Records list and its export.
 */
data class RecordsQuery(
    val type: Int = 0,            // 0 money in · 1 money out · other values: both
    val range: Range = Range.TODAY,
    val customFrom: Long = 0,
    val customTo: Long = 0,
    val toCheck: Boolean = false, // only records that still need a check
    val search: String = ""       // blank means no search
) {
    /** The store filter for this query. */
    fun filter() = PaymentStore.Filter().also { f ->
        f.type = type
        // A blank search becomes null, meaning no search.
        f.search = search.ifBlank { null }
        f.toCheck = toCheck
        val today = PaymentStore.startOfToday()
        when (range) {
            Range.TODAY -> f.from = today
            Range.YESTERDAY -> {
                f.from = PaymentStore.addDays(today, -1)
                // The end bound is exclusive: yesterday runs from its start up to today's start.
                f.to = today
            }
            // Six days back plus today makes seven days.
            Range.WEEK -> f.from = PaymentStore.addDays(today, -6)
            Range.MONTH -> f.from = monthStart(0)
            Range.LAST_MONTH -> {
                f.from = monthStart(-1)
                // From the start of last month up to, but not including, the start of this one.
                f.to = monthStart(0)
            }
            Range.ALL -> f.from = 0
            Range.CUSTOM -> {
                f.from = customFrom
                // customTo is the last included day, so the exclusive bound is the start of the
                // day after it.
                f.to = PaymentStore.addDays(customTo, 1)
            }
        }
    }

    /** The label for this range. */
    fun rangeLabel(c: Context): String = when (range) {
        Range.TODAY -> c.getString(R.string.today)
        Range.YESTERDAY -> c.getString(R.string.yesterday)
        Range.WEEK -> c.getString(R.string.range_week)
        Range.MONTH -> c.getString(R.string.range_month)
        Range.LAST_MONTH -> c.getString(R.string.range_last_month)
        Range.ALL -> c.getString(R.string.range_all)
        Range.CUSTOM -> if (customFrom == customTo) Fmt.date(c, customFrom)
            else "${Fmt.date(c, customFrom)} – ${Fmt.date(c, customTo)}"
    }

    /**
     * The first and last day this range spans, as day starts — the pair the file
     * name and the report period are built from. For "all" the first day is 0.
     */
    fun span(): Pair<Long, Long> {
        val f = filter()
        // An open end counts as today. Otherwise step back one day from the exclusive bound; for
        // YESTERDAY that gives yesterday.
        val toDay = if (f.to == Long.MAX_VALUE) PaymentStore.startOfToday()
            else PaymentStore.addDays(f.to, -1)
        return (if (range == Range.ALL) 0L else f.from) to toDay
    }

    companion object {
        /** Start of the month `diff` months from this one (0 = this one, -1 = the last one). */
        fun monthStart(diff: Int): Long {
            val cal = Calendar.getInstance()
            cal.timeInMillis = PaymentStore.startOfToday()
            // Moving to day 1 before adding months stops a late day such as the 31st from being
            // clamped into the wrong month.
            cal.set(Calendar.DAY_OF_MONTH, 1)
            cal.add(Calendar.MONTH, diff)
            return cal.timeInMillis
        }
    }
}

/** The date ranges the Records filter offers; CUSTOM uses RecordsQuery's customFrom and customTo. */
enum class Range { TODAY, YESTERDAY, WEEK, MONTH, LAST_MONTH, ALL, CUSTOM }
