/*
 * Builds display text for money, clock times and dates. Money and times use US formatting. Dates
 * follow the app locale from Lang and use a separate pattern for Chinese. Day boundaries come from
 * PaymentStore's start of today, so same-day, yesterday and older values read differently.
 */
package com.ixviria.app.ui

import android.content.Context
import com.ixviria.app.Lang
import com.ixviria.app.PaymentStore
import com.ixviria.app.R
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Text formatters
object Fmt {
    /** Amount in cents as shillings, no currency prefix: 1,234.50. */
    fun money(cents: Long): String {
        val f = NumberFormat.getNumberInstance(Locale.US)
        // Whole shillings drop the decimals and anything else shows exactly two, so 200 cents
        // gives 2 and 150 gives 1.50.
        if (cents % 100 == 0L) f.maximumFractionDigits = 0
        else { f.minimumFractionDigits = 2; f.maximumFractionDigits = 2 }
        return f.format(cents / 100.0)
    }

    /** "Ksh 1.50". */
    fun ksh(cents: Long): String = "Ksh ${money(cents)}"

    fun time(ms: Long): String = SimpleDateFormat("HH:mm", Locale.US).format(Date(ms))

    /** "8 May" or "8 May 2024" for a different year; with [weekday], "Fri 8 May" etc. */
    fun date(c: Context, ms: Long, weekday: Boolean = false): String {
        val loc = Lang.locale(c)
        val zh = loc.language == "zh"
        val now = Calendar.getInstance()
        val year = now.get(Calendar.YEAR)
        val cal = Calendar.getInstance().apply { timeInMillis = ms }
        // The year appears only when it differs from the current calendar year.
        val sameYear = cal.get(Calendar.YEAR) == year
        val pattern = when {
            zh && sameYear -> "M月d日" + (if (weekday) " EEEE" else "")
            zh -> "yyyy年M月d日" + (if (weekday) " EEEE" else "")
            sameYear -> (if (weekday) "EEE " else "") + "d MMM"
            else -> (if (weekday) "EEE " else "") + "d MMM yyyy"
        }
        return SimpleDateFormat(pattern, loc).format(Date(ms))
    }

    fun dateTime(c: Context, ms: Long): String = date(c, ms) + " " + time(ms)

    /**
     * Entries from today show only HH:mm. Anything before today's midnight also gets the date.
     */
    fun shortWhen(c: Context, ms: Long): String =
        if (ms >= PaymentStore.startOfToday()) time(ms) else dateTime(c, ms)

    /** "Today · ...", "Yesterday · ...", or the plain date — for section headers. */
    fun dayLabel(c: Context, ms: Long): String {
        val pretty = date(c, ms, weekday = true)
        val today = PaymentStore.startOfToday()
        return when {
            // Today is the range from the start of today up to one day later, and yesterday is the
            // day before it. Dates from tomorrow onward fall through to the plain date.
            ms >= today && ms < PaymentStore.addDays(today, 1) -> "${c.getString(R.string.today)} · $pretty"
            ms >= PaymentStore.addDays(today, -1) && ms < today -> "${c.getString(R.string.yesterday)} · $pretty"
            else -> pretty
        }
    }

    fun dayKey(ms: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        // The zero-padded year-month-day uses the device calendar and sorts lexically in date
        // order. Locale.US keeps the digits ASCII.
        return "%04d-%02d-%02d".format(Locale.US, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }
}
