package com.ixviria.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixviria.app.Fixtures
import com.ixviria.app.Fixtures.app
import com.ixviria.app.PaymentStore
import java.io.File
import java.io.InputStream
import java.util.Date
import kotlinx.coroutines.test.StandardTestDispatcher
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The export dialog, shown on its own: over the Records screen under Robolectric, its focused
 * email field and the screen's search field never let Compose go idle.
 */
@RunWith(AndroidJUnit4::class)
class RecordExportTest {
    // A queueing dispatcher brings the dialog's coroutines back to the main thread after their IO
    // work, as on a phone; the default test one would toast from an IO thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val ui = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    private var today = 0L

    @Before
    fun setUp() {
        Fixtures.reset()
        today = seed()
    }

    @Test
    fun exportSentAndSavedHoldsTheRecordsAndTheStoreTotals() {
        PaymentStore.get(app).setChecked(JOHN, true)
        PaymentStore.get(app).get(MARY).let { PaymentStore.get(app).markPersonal(it.partyKey, it.payer, it.payerPhone) }
        var open by mutableStateOf(true)
        ui.setContent { IxviRiaTheme { if (open) ExportDialog(RecordsQuery(type = 2)) { open = false } } }
        ui.waitUntil(5_000) { ui.onAllNodes(hasText("Send spreadsheet") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("Send spreadsheet").performClick()
        ui.waitUntil(5_000) { shadowOf(app).peekNextStartedActivity() != null }
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content" to "com.ixviria.app.files", uri.scheme to uri.authority)
        // The provider shares cacheDir/exports under that name; its stream needs a JVM opening here.
        check(File(app.cacheDir, uri.path!!).inputStream())

        open = true
        ui.onNodeWithText("Save to phone").performClick()
        // The document picked: a file, written through the resolver's stream for its Uri.
        val file = File(app.filesDir, "saved.xlsx")
        val picked = Uri.fromFile(file)
        shadowOf(app.contentResolver).registerOutputStreamSupplier(picked) { file.outputStream() }
        ui.runOnUiThread {
            val asked = shadowOf(ui.activity).nextStartedActivityForResult
            shadowOf(ui.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        ui.waitUntil(5_000) { Fixtures.toasted("Records saved: 3") }
        check(file.inputStream())
    }

    /** Newest first: the spending, Mary's (personal, so not counted), John's (checked). */
    private fun check(xlsx: InputStream) = XSSFWorkbook(xlsx).use { book ->
        assertEquals(2, book.numberOfSheets)
        val rows = book.getSheetAt(0)
        fun cell(r: Int, c: Int) = rows.getRow(r).getCell(c)
        assertEquals(listOf("Paid", "Money in", "Money in"), (1..3).map { cell(it, 1).stringCellValue })
        assertEquals(500.0, cell(1, 3).numericCellValue, 0.0)
        assertEquals("Shop Ltd", cell(1, 5).stringCellValue)
        assertEquals(listOf(300.0, 1250.0), (2..3).map { cell(it, 2).numericCellValue })
        assertEquals(Date(today + 3_600_000L), cell(3, 0).dateCellValue)
        assertEquals(listOf("0712345678", "QA1AAAAAA1"), (6..7).map { cell(3, it).stringCellValue })
        // Counted, announced, check: the review columns after the nine fixed ones.
        assertEquals(listOf("No", "Yes"), (2..3).map { cell(it, 9).stringCellValue })
        assertEquals("Checked", cell(3, 11).stringCellValue)
        val totals = book.getSheetAt(1).associate { r -> r.getCell(0)?.toString() to r.drop(1).map { it.toString() } }
        assertEquals(listOf("1.0", "1250.0"), totals["Received, counted"])
        assertEquals(listOf("1.0", "300.0"), totals["Received, not counted"])
        assertEquals(listOf("1.0", "500.0"), totals["Spent, counted"])
    }
}
