package com.ixviria.app.ui

// Maps a list index to the content type of the speaker at that index.
internal class SpeakerItemContentType(val contentType: (Speaker) -> Any?, val items: List<Speaker>) : (Int) -> Any? {
    /**
     * Items that share a content type can reuse each other's composition while scrolling.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
