/*
 * Shows the payment ledger for one RecordsQuery held by the caller; every filter control hands
 * back a changed copy through onQueryChange, and each query becomes one store filter. A launched
 * effect keyed on that filter and the store version loads, on IO, the first page of records, the
 * overall and per-day totals and the to-check count, then replaces the shared row list. A second
 * effect follows the scroll position and hands rows, more and loaded to RecordsLoadMore, so both
 * effects work on that state. Dialogs for the period, a custom span of days and export sit outside
 * the list, each opened by its own flag.
 */
package com.ixviria.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixviria.app.PaymentStore
import com.ixviria.app.R
import com.ixviria.app.Ui
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The ledger: filters, the totals they select, and the records newest first by day. */
@Composable
fun RecordsScreen(query: RecordsQuery, onQueryChange: (RecordsQuery) -> Unit, onOpenRecord: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val storeVersion = rememberStoreVersion()
    // Recomputed only when the query changes. The loading effects key on this object, and shown is
    // compared against it by identity.
    val filter = remember(query) { query.filter() }
    val listState = rememberLazyListState()
    // One list across filters, so the old rows stay up while a new filter loads instead of an
    // empty screen flashing at every keystroke of a search.
    val rows = remember { mutableStateListOf<PaymentStore.Record>() }
    // more and importing are kept as state holders rather than delegated values because they are
    // passed on: more goes to RecordsLoadMore, importing to ImportRunner.
    val more = remember { mutableStateOf(false) }
    // Per filter: a new filter starts again from one page.
    val loaded = remember(filter) { mutableIntStateOf(0) }
    var totals by remember { mutableStateOf(PaymentStore.Totals()) }
    var days by remember { mutableStateOf(emptyMap<String, PaymentStore.Totals>()) }
    // Shown on the to-check chip whatever the filter, like the badge on the tab.
    var toCheck by remember { mutableLongStateOf(0L) }
    // The filter the rows on screen belong to; the empty text waits until it is the current one.
    var shown by remember { mutableStateOf<PaymentStore.Filter?>(null) }
    val importing = remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    var pickingDays by remember { mutableStateOf(false) }
    var exporting by remember { mutableStateOf(false) }

    // A store change reloads as many rows as are shown, so the list keeps its place.
    LaunchedEffect(filter, storeVersion) {
        // Asks for at least one page of 60, or for every row already loaded. After scrolling to
        // 180 rows, a store change asks for 180 again. A new filter, whose loaded starts at 0,
        // asks for 60.
        val want = maxOf(loaded.intValue, 60)
        val page = withContext(Dispatchers.IO) {
            toCheck = CheckCountQuery(context)()
            Triple(RecordsFirstPage(context, filter, want)(), TotalsQuery(context, filter)(), DayTotalsQuery(context, filter)())
        }
        // Clear and add run back to back once the IO work has returned, with no suspension between
        // them.
        rows.clear()
        rows.addAll(page.first)
        // loaded counts the rows that arrived, not the rows asked for, so a short page is not
        // remembered as a full one.
        loaded.intValue = rows.size
        // A page shorter than asked means nothing more is left. Asking for 60 and getting 42 sets
        // more to false.
        more.value = page.first.size == want
        totals = page.second
        days = page.third
        // Set last, after the rows and totals, so the empty text only ever judges rows that belong
        // to this filter.
        shown = filter
    }
    // Keyed on the filter alone, so the collector restarts with the current filter and its own
    // loaded counter, and a store change does not restart it. The flow yields the index of the
    // last visible item, or 0 while nothing is laid out, and emits only when that index changes.
    LaunchedEffect(filter) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect(RecordsLoadMore(rows, listState, more, context, filter, loaded))
    }

    Scaffold(topBar = { PbTopBar(stringResource(R.string.records_title)) },
        containerColor = MaterialTheme.colorScheme.background) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), listState, contentPadding = screenPadding,
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Filters(query, toCheck, onQueryChange, onPickRange = { picking = true })
            }
            item { TotalsCard(query.type, totals) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // importing is set before the coroutine starts, so the button is disabled at
                    // once. ImportRunner receives the same state holder.
                    OutlinedButton({ importing.value = true; scope.launch { ImportRunner(context, importing)() } },
                        Modifier.weight(1f), enabled = !importing.value) {
                        Text(stringResource(if (importing.value) R.string.importing else R.string.import_sms), maxLines = 1)
                    }
                    // Only opens the export dialog, which gets the current query.
                    OutlinedButton({ exporting = true }, Modifier.weight(1f)) {
                        Text(stringResource(R.string.export_excel), maxLines = 1)
                    }
                }
            }
            if (query.toCheck) {
                item {
                    Text(stringResource(R.string.to_check_explain), Modifier.padding(horizontal = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            // An empty list alone is not enough. While a new filter loads, shown still holds the
            // old filter object, so no empty card flashes before the new rows arrive.
            if (rows.isEmpty() && shown === filter) {
                item {
                    // The most specific reason first: the to-check filter, then a search, then a
                    // store with nothing in it at all, else a quiet period.
                    val empty = when {
                        query.toCheck -> R.string.no_to_check
                        query.search.isNotBlank() -> R.string.no_records_filtered
                        query.range == Range.ALL -> R.string.no_payments
                        else -> R.string.no_records
                    }
                    PbCard { Text(stringResource(empty), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
            // Rows come newest first, so grouping keeps the days in order too.
            rows.groupBy { Fmt.dayKey(it.`when`()) }.forEach { (day, list) ->
                item(key = "day:$day") { DayHeader(list[0].`when`(), query.type, days[day]) }
                // Records are keyed by id and headers by "day:" plus the day key. A day missing
                // from the days map gets a null total and a header with its label alone.
                items(list, key = { it.id }) { r ->
                    Column {
                        RecordLine(r) { onOpenRecord(r.id) }
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    }
                }
            }
        }
    }

    // Picking a fixed period changes the query at once. Picking CUSTOM only opens the day picker,
    // and the query changes when that picker confirms. picking is cleared first in both cases.
    if (picking) RangeDialog(query.range, onDismiss = { picking = false }) { range ->
        picking = false
        if (range == Range.CUSTOM) pickingDays = true else onQueryChange(query.copy(range = range))
    }
    if (pickingDays) DaysDialog(onDismiss = { pickingDays = false }) { from, to ->
        pickingDays = false
        // from and to arrive as local day starts, already converted by DaysDialog.
        onQueryChange(query.copy(range = Range.CUSTOM, customFrom = from, customTo = to))
    }
    if (exporting) ExportDialog(query) { exporting = false }
}

/** Type, period, to-check and search, each a change of the query. */
@Composable
private fun Filters(query: RecordsQuery, toCheck: Long, onQueryChange: (RecordsQuery) -> Unit, onPickRange: () -> Unit) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each label's position in this list is the query's type: 0 for money in, 1 for money out,
        // 2 for both. These are the same numbers that TotalsCard and DayHeader test.
        val types = listOf(R.string.type_in, R.string.type_out, R.string.type_all)
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            types.forEachIndexed { i, label ->
                SegmentedButton(
                    selected = query.type == i,
                    onClick = { onQueryChange(query.copy(type = i)) },
                    shape = SegmentedButtonDefaults.itemShape(i, types.size),
                ) { Text(stringResource(label), maxLines = 1) }
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // This chip is always drawn selected. Clicking it opens the range dialog rather than
            // toggling anything.
            FilterChip(true, onPickRange, { Text(query.rangeLabel(context)) },
                leadingIcon = { Icon(Icons.Rounded.DateRange, stringResource(R.string.range_title)) })
            // Flips only toCheck and keeps type, period and search as they are.
            FilterChip(query.toCheck, { onQueryChange(query.copy(toCheck = !query.toCheck)) },
                { Text(stringResource(R.string.filter_to_check)) },
                trailingIcon = { if (toCheck > 0) Badge { Text("$toCheck") } })
        }
        // Each keystroke makes a new query, which means a new filter and a fresh load from a
        // single page.
        OutlinedTextField(query.search, { onQueryChange(query.copy(search = it)) }, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.search)) },
            placeholder = { Text(stringResource(R.string.search_hint)) },
            leadingIcon = { Icon(Icons.Rounded.Search, null) },
            singleLine = true)
    }
}

/** Received and spent for the filter, each with what is left out of it. */
@Composable
private fun TotalsCard(type: Int, t: PaymentStore.Totals) {
    PbCard {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Money in is left out for "money out" and money out for "money in".
            if (type != 1) TotalLine(stringResource(R.string.type_in), "+" + Fmt.ksh(t.inCents),
                MaterialTheme.colorScheme.primary, t.inCount, t.inSkipCount, t.inSkipCents)
            // Money out is written with a minus sign character, not a hyphen, both here and in
            // DayHeader.
            if (type != 0) TotalLine(stringResource(R.string.type_out), "−" + Fmt.ksh(t.outCents),
                Brand.out, t.outCount, t.outSkipCount, t.outSkipCents)
        }
    }
}

@Composable
private fun TotalLine(label: String, amount: String, color: Color,
                      count: Long, skipCount: Long, skipCents: Long) {
    val context = LocalContext.current
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(amount, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }
        // The not-counted part is added only when something was left out. With 12 counted and 3
        // skipped, the line reads the count label, a dot, then n_not_counted for 3; with 0
        // skipped, only the count label shows. The Long is narrowed to Int for the plural
        // resource.
        Text(Ui.countLabel(context, count) +
            if (skipCount > 0) " · " + stringResource(R.string.n_not_counted, skipCount.toInt()) else "",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // The sum of what was left out follows the same condition as the count above, so the two
        // always appear together.
        if (skipCount > 0) {
            Text(stringResource(R.string.sum_not_counted, Fmt.money(skipCents)),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A day's label with that day's counted totals for the filter. */
@Composable
private fun DayHeader(ms: Long, type: Int, t: PaymentStore.Totals?) {
    val context = LocalContext.current
    Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(Fmt.dayLabel(context, ms), Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall)
        if (t != null) {
            // The hidden side becomes null and is dropped. Type 2 shows "+in  −out" with two
            // spaces between them, while types 0 and 1 show a single sum.
            val sums = listOfNotNull(
                if (type != 1) "+" + Fmt.ksh(t.inCents) else null,
                if (type != 0) "−" + Fmt.ksh(t.outCents) else null,
            )
            Text(sums.joinToString("  "), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The fixed periods, and the way to a custom one. */
@Composable
private fun RangeDialog(current: Range, onDismiss: () -> Unit, onPick: (Range) -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.range_title)) },
        text = {
            Column {
                // One row per Range entry, in declaration order. The row and its radio button both
                // call onPick, so a tap anywhere on the line picks that range. Fixed ranges are
                // labelled through a throwaway RecordsQuery, and CUSTOM through its own string.
                Range.entries.forEach { r ->
                    Row(Modifier.fillMaxWidth().clickable { onPick(r) }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(current == r, { onPick(r) })
                        Text(if (r == Range.CUSTOM) stringResource(R.string.range_custom) else RecordsQuery(range = r).rangeLabel(context))
                    }
                }
            }
        },
    )
}

/** A span of days; one day picked alone is a span of one. Gives local day starts. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DaysDialog(onDismiss: () -> Unit, onPick: (Long, Long) -> Unit) {
    // The picker state lives only while the dialog is composed, so each opening starts with
    // nothing selected.
    val state = rememberDateRangePickerState()
    // OK stays disabled until a start date is chosen. Both ends pass through localDay before
    // reaching onPick.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val from = state.selectedStartDateMillis
            TextButton({ if (from != null) onPick(localDay(from), localDay(state.selectedEndDateMillis ?: from)) },
                enabled = from != null) { Text(stringResource(R.string.ok)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
    ) {
        DateRangePicker(state, Modifier.weight(1f), title = {
            Column(Modifier.padding(start = 24.dp, end = 12.dp, top = 16.dp)) {
                Text(stringResource(R.string.range_custom_title))
                Text(stringResource(R.string.range_pick_first), style = MaterialTheme.typography.bodySmall)
            }
        })
    }
}

/** The picker gives a date as UTC midnight; the store's days start at local midnight. */
private fun localDay(utcMs: Long): Long {
    // Reads year, month and day in UTC, where the picker's value falls exactly on midnight, then
    // builds that same date in the default zone.
    val u = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = utcMs }
    return Calendar.getInstance().apply {
        // getInstance fills every field with the current moment, and set leaves the time of day
        // alone, so without clear the result would carry the current time. In a zone at UTC+3, the
        // result is 10,800,000 ms before the input.
        clear()
        set(u.get(Calendar.YEAR), u.get(Calendar.MONTH), u.get(Calendar.DAY_OF_MONTH))
    }.timeInMillis
}
