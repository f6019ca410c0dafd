package com.ixviria.app.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.ixviria.app.AnnounceRoute
import com.ixviria.app.PaymentStore
import com.ixviria.app.Prefs
import com.ixviria.app.R
import com.ixviria.app.XlsxWriter
import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Exports the filtered record list as a spreadsheet: times written as dates
 * (date + time), amounts written as real numbers, and a second "Totals" sheet
 * with the period's counts and totals per leg. The balance column only appears
 * when the user has it switched on; the totals come straight out of the store.
 */
object RecordExport {

    /** Writes the export to a fresh temp file and returns a send intent for it. */
    fun shareIntent(c: Context, q: RecordsQuery, email: String): Intent {
        val dir = File(c.cacheDir, "exports").apply { mkdirs() }
        // Clears earlier exports first, so the cache only ever holds the file being shared now.
        dir.listFiles()?.forEach { it.delete() }
        val out = File(dir, fileName(c, q))
        out.outputStream().use { write(c, q, it) }

        // FileProvider.getUriForFile throws unless this authority matches a provider declared for
        // the package and the file lies under one of its configured paths.
        val uri = FileProvider.getUriForFile(c, "${c.packageName}.files", out)
        val subject = c.getString(R.string.export_subject, period(c, q))
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, c.getString(R.string.export_body, period(c, q)))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A blank address adds no recipient; otherwise it goes in trimmed.
        if (email.isNotBlank()) send.putExtra(Intent.EXTRA_EMAIL, arrayOf(email.trim()))
        // ClipData is what actually carries the grant to the receiving app.
        send.clipData = ClipData.newRawUri(out.name, uri)

        val chooser = Intent.createChooser(send, c.getString(R.string.export_send))
        // Starting an activity from a context that isn't an activity needs FLAG_ACTIVITY_NEW_TASK.
        if (c.findActivity() == null) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return chooser
    }

    /**
     * Saves the same book to a document the user picked. Returns the number of
     * payment records written, or 0 when the document can't be opened.
     */
    fun save(c: Context, q: RecordsQuery, uri: Uri): Int =
        c.contentResolver.openOutputStream(uri, "wt")?.use { write(c, q, it) } ?: 0

    /**
     * The book itself — a records sheet and a totals sheet. The balance column
     * comes from the record's own snapshot. Returns the records written.
     */
    fun write(c: Context, q: RecordsQuery, out: OutputStream): Int {
        val store = PaymentStore.get(c)
        val filter = q.filter()
        val list = store.list(filter, 0L, null, Int.MAX_VALUE)
        // Totals are queried with the same filter as the list rather than summed from the rows
        // written here.
        val totals = store.totals(filter)
        var flagged = 0

        // Header labels, column widths and, below, the cells are built from the
        // same prefs and stay in lockstep — each cell has to line up with its column.
        val prefs = Prefs(c)
        val withBalance = prefs.showBalance()

        val headers = mutableListOf(
            c.getString(R.string.x_time), c.getString(R.string.x_type),
            c.getString(R.string.x_in), c.getString(R.string.x_out),
            c.getString(R.string.x_fee), c.getString(R.string.x_party),
            c.getString(R.string.x_phone), c.getString(R.string.x_code),
            c.getString(R.string.x_account)
        )
        // One width per header above, in the same order; the balance and review widths are
        // appended alongside their headers.
        val widths = mutableListOf(17.0, 12.0, 13.0, 13.0, 11.0, 26.0, 14.0, 13.0, 13.0)
        if (withBalance) {
            headers += c.getString(R.string.x_balance); widths += 13.0
        }
        // The review columns: whether the record is counted, how it was
        // announced, whether it still needs a check, and where it came from.
        headers += listOf(
            c.getString(R.string.x_counted), c.getString(R.string.x_announce),
            c.getString(R.string.x_check), c.getString(R.string.x_source)
        )
        // Four widths for the four review headers just added.
        widths += listOf(11.0, 22.0, 10.0, 12.0)

        val records = XlsxWriter.Sheet(c.getString(R.string.x_sheet_records))
            .widths(*widths.toDoubleArray())
        records.row(*headers.toTypedArray())

        for (r in list) {
            // Counted over every exported row; the totals sheet shows it only when it is above
            // zero.
            if (r.needsCheck()) flagged++

            val cells = mutableListOf<Any?>(
                XlsxWriter.When(r.`when`(), true),
                when {
                    // Fake is tested before spent, so a fake record is labelled fake whatever its
                    // direction, and its amount never goes in the In column. A negative fee leaves
                    // the fee cell empty.
                    r.fake() -> c.getString(R.string.x_type_fake)
                    r.spent() -> outLabel(c, r)
                    else -> c.getString(R.string.type_in)
                },
                if (!r.spent() && !r.fake()) XlsxWriter.Money(r.amountCents) else null,
                if (r.spent()) XlsxWriter.Money(r.amountCents) else null,
                if (r.spent() && r.feeCents >= 0) XlsxWriter.Money(r.feeCents) else null,
                if (r.fake()) r.sender else r.payer,
                r.payerPhone,
                r.txCode,
                r.account
            )
            // The balance cell is added exactly when its header was, so the review cells that
            // follow stay under their own headers.
            if (withBalance) {
                // An unknown balance leaves the cell empty for that row.
                cells += if (r.balanceCents >= 0) XlsxWriter.Money(r.balanceCents) else null
            }
            // A fake (test) record has no counted value.
            val countedCell = when {
                r.fake() -> ""
                else -> c.getString(if (r.counted) R.string.yes else R.string.no)
            }
            val announceCell = announceText(c, r.announce)
            // A pending check wins; "done" shows only for a checked record whose announce route
            // calls for a check; anything else stays empty.
            val checkCell = when {
                r.needsCheck() -> c.getString(R.string.x_check_todo)
                AnnounceRoute.needsCheck(r.announce) && r.checked ->
                    c.getString(R.string.x_check_done)
                else -> ""
            }
            // Same order as the review headers.
            cells.addAll(listOf(countedCell, announceCell, checkCell, sourceText(c, r)))
            records.row(*cells.toTypedArray())
        }

        val totalsSheet = XlsxWriter.Sheet(c.getString(R.string.x_sheet_totals))
            .noHeader()
            .widths(26.0, 10.0, 16.0)

            val name = c.getString(R.string.app_name)
            // Falls back from the account name to the account, and to an empty string when neither
            // is set.
            val who = prefs.accountName().ifEmpty { prefs.account().orEmpty() }
            totalsSheet.row(
                XlsxWriter.Bold("$name · $who")
            )
            totalsSheet.row(c.getString(R.string.x_period), period(c, q))
            totalsSheet.row(
                c.getString(R.string.x_exported),
                XlsxWriter.When(System.currentTimeMillis(), true)
            )
            // Blank spacer row between the heading block and the totals table.
            totalsSheet.row("")
            totalsSheet.row(
                XlsxWriter.Bold(""),
                XlsxWriter.Bold(c.getString(R.string.x_count)),
                XlsxWriter.Bold(c.getString(R.string.x_amount))
            )
            // Type 1 hides the money-in rows and type 0 the money-out rows; any other type shows
            // both.
            if (q.type != 1) {   // not for "money going out only"
                totalsSheet.row(
                    c.getString(R.string.x_in_counted),
                    totals.inCount, XlsxWriter.Bold(XlsxWriter.Money(totals.inCents))
                )
                totalsSheet.row(
                    c.getString(R.string.x_in_skipped),
                    totals.inSkipCount, XlsxWriter.Money(totals.inSkipCents)
                )
            }
            if (q.type != 0) {    // not for "money coming in only"
                totalsSheet.row(
                    c.getString(R.string.x_out_counted),
                    totals.outCount, XlsxWriter.Bold(XlsxWriter.Money(totals.outCents))
                )
                // Fees carry an amount but no count, so the count cell is left empty.
                totalsSheet.row(
                    c.getString(R.string.x_fees), null, XlsxWriter.Money(totals.outFeeCents)
                )
                totalsSheet.row(
                    c.getString(R.string.x_out_skipped),
                    totals.outSkipCount, XlsxWriter.Money(totals.outSkipCents)
                )
            }
            if (flagged > 0) {
                totalsSheet.row(c.getString(R.string.x_to_check), flagged)
            }
        // Time cells are written against the device's default time zone.
        XlsxWriter.write(out, listOf(records, totalsSheet), TimeZone.getDefault())
        // The number of record rows, not counting the header.
        return list.size
    }

    /** The export file name: account plus the dates the range spans. */
    fun fileName(c: Context, q: RecordsQuery): String {
        // Locale.US keeps the digits in the file name ASCII whatever the device locale is.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val (from, to) = q.span()
        // Drops every character outside letters, digits, "_" and "-", so "+254 700-1" becomes
        // "254700-1". An account made only of other characters leaves an empty part.
        val account = (Prefs(c).account() ?: "shop").replace(Regex("[^A-Za-z0-9_-]"), "")
        val days = when {
            // "All" has no real start, so only the end day goes in the name.
            q.range == Range.ALL -> "all_${fmt.format(Date(to))}"
            from == to -> fmt.format(Date(from))
            else -> "${fmt.format(Date(from))}_${fmt.format(Date(to))}"
        }
        return "IxviRia_${account}_$days.xlsx"
    }

    fun period(c: Context, q: RecordsQuery): String {
        val (from, to) = q.span()
        return when {
            q.range == Range.ALL -> c.getString(R.string.range_all)
            from == to -> Fmt.date(c, from)
            else -> "${Fmt.date(c, from)} – ${Fmt.date(c, to)}"
        }
    }

    /** The words for how a record was announced; empty when unknown. */
    fun announceText(c: Context, s: String?): String = when (s) {
        "speaker" -> c.getString(R.string.ann_speaker)
        "backup" -> c.getString(R.string.ann_backup)
        "missed" -> c.getString(R.string.ann_missed)
        "both" -> c.getString(R.string.ann_both)
        "late" -> c.getString(R.string.ann_late)
        "phone" -> c.getString(R.string.ann_phone)
        else -> ""
    }

    /** Where the record came from (src_sms/src_notif/src_both, or
     *  source_import if the record arrived as an import). */
    fun sourceText(c: Context, r: PaymentStore.Record): String = when {
        // Both channels beat either one alone, and a notification beats the import source.
        r.viaSms && r.viaNotif -> c.getString(R.string.src_both)
        r.viaNotif -> c.getString(R.string.src_notif)
        r.source == "import" -> c.getString(R.string.source_import)
        else -> c.getString(R.string.src_sms)
    }
}
