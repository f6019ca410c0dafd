package com.ixviria.app.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixviria.app.Fixtures
import com.ixviria.app.Fixtures.app
import com.ixviria.app.MainActivity
import com.ixviria.app.PaymentStore
import com.ixviria.app.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class RecordsScreenTest {
    @get:Rule val ui = createEmptyComposeRule()
    private var today = 0L
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        Fixtures.reset()
        today = seed()
        Fixtures.setupDone()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        ui.onNodeWithText(app.getString(R.string.tab_records)).performClick()
    }

    @After
    fun tearDown() = scenario.close()

    private fun waitFor(text: String, n: Int = 1) = ui.waitUntil(5_000) { ui.onAllNodesWithText(text).fetchSemanticsNodes().size == n }
    private fun notCountedToday() = runBlocking { loadHomeData(app) }.today[2]

    @Test
    fun recordsShowByDayAndARecordsChangesReachHomeAndRecords() {
        // Today's money in: the totals and the day's header both sum the two receipts.
        waitFor("+Ksh 1,550", 2)
        ui.onNodeWithText(Fmt.dayLabel(app, today)).assertExists()
        ui.onNodeWithText("2 payments").assertExists()
        ui.onNodeWithText("Today").performClick()
        ui.onNodeWithText("Last 7 days").performClick()
        waitFor("+Ksh 2,250")
        ui.onNodeWithText(Fmt.dayLabel(app, PaymentStore.addDays(today, -1))).assertExists()
        ui.onAllNodesWithText("+Ksh 700").assertCountEquals(2)

        ui.onNodeWithText("To check").performClick()
        waitFor("Peter Otieno", 0)
        ui.onNodeWithText("John Kamau").performClick()
        ui.onNodeWithText("Mark as checked").performClick()
        ui.waitUntil(5_000) { CheckCountQuery(app)() == 0L }
        ui.onNodeWithText("Add personal contact").performClick()
        ui.onNodeWithText("Mark as personal").performClick()
        ui.waitUntil(5_000) { notCountedToday() == 1L }
        ui.waitUntil(5_000) { Fixtures.toasted("No longer counted") }
        // Counting by hand wins over the personal list; switching it off again follows the list.
        ui.waitUntil(5_000) { ui.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().isNotEmpty() }
        ui.onNode(isToggleable()).performClick()
        ui.waitUntil(5_000) { notCountedToday() == 0L }
        ui.waitUntil(5_000) { ui.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isNotEmpty() }
        ui.onNode(isToggleable()).performClick()
        ui.waitUntil(5_000) { notCountedToday() == 1L }

        ui.onNodeWithContentDescription("Back").performClick()
        waitFor("Nothing to check")
        ui.onNodeWithText("To check").performClick()
        waitFor("+Ksh 1,000")
        ui.onNodeWithText("Ksh 1,250 not counted").assertExists()
    }

    @Test
    fun newPaymentsReloadTheListAndScrollingLoadsTheNextPage() {
        waitFor("+Ksh 1,550", 2)
        val body = Fixtures.receipt("%s", "1.00", "ANN NJERI 0711000000").replace(Regex(" on \\S+ at \\S+ [AP]M"), "")
        repeat(70) { Fixtures.handle(body.format("QB%08d".format(it)), today + 4 * 3_600_000L) }
        waitFor("72 payments")
        // John's is the oldest, so it comes only with the second page.
        ui.waitUntil(10_000) {
            ui.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() }
            ui.onAllNodesWithText("John Kamau").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun importFromTheSmsInboxAddsOnlyTheMpesaReceiptsTheLedgerLacks() {
        waitFor("+Ksh 1,550", 2)
        val now = System.currentTimeMillis()
        Fixtures.inbox(
            arrayOf("MPESA", Fixtures.receipt("QA1AAAAAA1"), now - 7_200_000L),
            arrayOf("MPESA", Fixtures.receipt("QC1CCCCCC1", "400.00"), now - 3_600_000L),
            arrayOf("0712345678", Fixtures.receipt("QC2CCCCCC2"), now - 1_800_000L),
            arrayOf("MPESA", Fixtures.receipt("QC3CCCCCC3", "600.00"), now - 600_000L))
        val import = ui.onNodeWithText(app.getString(R.string.import_sms))
        import.performClick()
        ui.waitUntil(5_000) { Fixtures.toasted(app.getString(R.string.import_done, 2)) }
        assertEquals("import", PaymentStore.get(app).get("R:QC3CCCCCC3").source)
        import.performClick()
        ui.waitUntil(5_000) { Fixtures.toasted(app.getString(R.string.import_none)) }
    }
}
