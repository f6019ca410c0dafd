package com.ixviria.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixviria.app.PaymentStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

// Appends the next page once the list is scrolled near its end.
internal class RecordsLoadMore(
    private val rows: SnapshotStateList<PaymentStore.Record>,
    private val listState: LazyListState,
    private val more: MutableState<Boolean>,
    private val ctx: Context,
    private val filter: PaymentStore.Filter,
    private val loaded: MutableIntState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (!more.value || rows.isEmpty()) return
        // Loads only when the visible index is within five items of the end; earlier scroll events
        // return without a query.
        if (value < listState.layoutInfo.totalItemsCount - 5) return
        val tail = rows.last()
        // Fetch the next page off the main thread.
        val next = withContext(Dispatchers.IO) { RecordsNextPage(ctx, filter, tail)() }
        // Skip the page if the list changed while the query ran.
        if (rows.lastOrNull()?.id == tail.id) {
            rows.addAll(next)
            // Keeps the loaded count equal to the rows actually shown.
            loaded.intValue = rows.size
            // A page shorter than 60 means the store has no more rows, so later scrolls stop
            // fetching.
            more.value = next.size == 60
        }
    }
}
