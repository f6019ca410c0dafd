/*
 * Draws the speaker card at lazy-list index i, which must lie within items; clicking the card
 * passes that speaker's sn to openSpeaker.
 */
package com.ixviria.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SpeakerItem(val items: List<Speaker>, val openSpeaker: (String) -> Unit) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, i: Int) {
        val s = items[i]
        SpeakerCard(s) { openSpeaker(s.sn) }
    }
}
