package com.ixviria.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixviria.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the import and reports the result in a toast.
internal class ImportRunner(private val ctx: Context, private val importing: MutableState<Boolean>) {
    suspend operator fun invoke() {
        // The import runs off the main thread.
        val n = withContext(Dispatchers.IO) { ImportPaymentsTask(ctx)() }
        // Cleared after the import returns and before the toast, so the flag is off when the
        // result shows.
        importing.value = false
        // A count of zero or less shows the nothing-imported message instead of the count.
        toast(ctx, if (n > 0) ctx.getString(R.string.import_done, n) else ctx.getString(R.string.import_none))
    }
}
