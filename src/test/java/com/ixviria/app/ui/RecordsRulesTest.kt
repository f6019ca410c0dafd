package com.ixviria.app.ui

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixviria.app.Fixtures
import com.ixviria.app.Fixtures.app
import com.ixviria.app.PaymentStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

const val JOHN = "R:QA1AAAAAA1"
const val MARY = "R:QA2AAAAAA2"
const val SHOP = "O:QA3AAAAAA3"
const val PETER = "R:QA4AAAAAA4"

/**
 * Stores, by SMS with no date of their own, John's 1,250 (announced late) and Mary's 300 received
 * today, 500 spent today, and Peter's 700 received yesterday. Returns today's start.
 */
fun seed(): Long {
    Fixtures.localSession()
    val today = PaymentStore.startOfToday()
    fun at(body: String, hour: Int, day: Int = 0) =
        Fixtures.handle(body.replace(Regex(" on \\S+ at \\S+ [AP]M"), ""), PaymentStore.addDays(today, day) + hour * 3_600_000L)
    at(Fixtures.receipt("QA1AAAAAA1"), 1)
    at(Fixtures.receipt("QA2AAAAAA2", "300.00", "MARY WANJIKU 0722000000"), 2)
    at(Fixtures.spending("QA3AAAAAA3"), 3)
    at(Fixtures.receipt("QA4AAAAAA4", "700.00", "PETER OTIENO 0733000000"), 1, -1)
    PaymentStore.get(app).setAnnounce(JOHN, "late")
    return today
}

@RunWith(AndroidJUnit4::class)
class RecordsRulesTest {
    private var today = 0L

    @Before
    fun setUp() {
        Fixtures.reset()
        today = seed()
    }

    private fun ids(q: RecordsQuery) = RecordsFirstPage(app, q.filter(), 60)().map { it.id }
    private fun totals(q: RecordsQuery) = TotalsQuery(app, q.filter())()

    @Test
    fun eachFilterSelectsItsRecordsAndTotals() {
        assertEquals(listOf(MARY, JOHN), ids(RecordsQuery()))
        assertEquals(155000L, totals(RecordsQuery()).inCents)
        assertEquals(listOf(SHOP), ids(RecordsQuery(type = 1)))
        assertEquals(50000L, totals(RecordsQuery(type = 1)).outCents)
        assertEquals(listOf(SHOP, MARY, JOHN), ids(RecordsQuery(type = 2)))

        val yesterday = PaymentStore.addDays(today, -1)
        assertEquals(listOf(PETER), ids(RecordsQuery(range = Range.YESTERDAY)))
        assertEquals(70000L, totals(RecordsQuery(range = Range.YESTERDAY)).inCents)
        assertEquals(listOf(PETER), ids(RecordsQuery(range = Range.CUSTOM, customFrom = yesterday, customTo = yesterday)))
        val days = DayTotalsQuery(app, RecordsQuery(range = Range.WEEK).filter())()
        assertEquals(155000L, days[Fmt.dayKey(today)]!!.inCents)
        assertEquals(70000L, days[Fmt.dayKey(yesterday)]!!.inCents)

        assertEquals(listOf(MARY), ids(RecordsQuery(range = Range.ALL, search = "wanjiku")))
        assertEquals(listOf(PETER), ids(RecordsQuery(range = Range.ALL, search = "qa4")))

        assertEquals(listOf(JOHN), ids(RecordsQuery(range = Range.ALL, toCheck = true)))
        // A checked payment leaves the to-check filter just as it leaves Home's count.
        PaymentStore.get(app).setChecked(JOHN, true)
        assertEquals(0L, CheckCountQuery(app)())
        assertEquals(emptyList<String>(), ids(RecordsQuery(range = Range.ALL, toCheck = true)))
    }
}
