package com.ixviria.app.ui

// Default content type for the speaker list items: none.
internal object NoContentType : (Any?) -> Any? {
    /**
     * Returning null puts every speaker item in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
