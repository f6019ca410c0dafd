package com.ixviria.app.ui

import android.net.Uri

object Routes {
    /** Id-keyed routes; ids are encoded so they parse back from the route. */
    fun record(id: String) = "record/" + Uri.encode(id)
    /**
     * Speaker ids are encoded like record ids, so slashes or spaces do not split the route.
     */
    fun speaker(sn: String) = "speaker/" + Uri.encode(sn)
}
