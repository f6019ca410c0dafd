/*
 * Renders PersonalScreen over a store holding one personal number and checks that its remove
 * button asks before acting: cancelling keeps the entry and confirming drops it. The cancelled
 * case is checked by reading the store directly. The confirmed case is checked on screen after the
 * compose clock moves past the store's refresh.
 */
package com.ixviria.app

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixviria.app.ui.IxviRiaTheme
import com.ixviria.app.ui.PersonalScreen
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersonalScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app = Fixtures.app

    @Before fun setUp() {
        Fixtures.reset()
        Fixtures.localSession()
    }

    @Test fun listedPersonIsRemovedOnlyOnceConfirmed() {
        val store = PaymentStore.get(app)
        store.markPersonal("254711000111", "JANE WANJIRU", "0711000111")
        compose.setContent { IxviRiaTheme { PersonalScreen {} } }
        compose.onNodeWithText("JANE WANJIRU").assertExists()
        compose.onNodeWithText("0711000111").assertExists()
        val remove = app.getString(R.string.person_remove)
        compose.onNodeWithContentDescription(remove).performClick()
        compose.onNodeWithText(app.getString(R.string.cancel)).performClick()
        // Cancel closed the dialog without touching the store.
        assertEquals(1, store.personalList().size)
        compose.onNodeWithContentDescription(remove).performClick()
        compose.onNodeWithText(app.getString(R.string.personal_remove_q, "JANE WANJIRU")).assertExists()
        // The dialog's confirm button carries the same person_remove text that the icon uses as
        // its description, so it is found by text.
        compose.onNodeWithText(remove).performClick()
        // The list is read again on the store's 1 s tick.
        compose.mainClock.advanceTimeBy(1100)
        compose.onNodeWithText(app.getString(R.string.personal_empty)).assertExists()
        compose.onNodeWithText("JANE WANJIRU").assertDoesNotExist()
    }
}
