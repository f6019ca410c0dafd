package com.ixviria.app.ui

// Maps a list index to the key of the speaker at that index.
internal class SpeakerItemKey(val key: (Speaker) -> Any, val items: List<Speaker>) : (Int) -> Any {
    /**
     * The index must be valid for items; the key must stay unique and stable for each speaker.
     */
    override fun invoke(i: Int) = key(items[i])
}
