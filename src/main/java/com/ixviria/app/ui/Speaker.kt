package com.ixviria.app.ui

import org.json.JSONArray
import org.json.JSONObject

/**
 * A speaker as displayed, parsed from one entry of the server's speaker list.
 */
data class Speaker(
    val sn: String,
    val online: Boolean,
    val lastSeen: Long,
    val wifiName: String?,
    val battery: Int?,
    val firmware: String?,
    private val model: String?,
    private val network: String?,
    val language: String?,
    val languages: List<String>,
    val languageFixed: Boolean,
) {
    // Without a reported network, the bailihua model counts as 4G.
    fun is4g(): Boolean = network == "4g" || (network == null && model == "bailihua")
    /**
     * Every speaker not counted as 4G is shown as WiFi, including one with an unknown network.
     */
    fun isWifi(): Boolean = !is4g()

    /**
     * Absent or JSON null fields become null rather than the text "null"; empty wifi and firmware
     * names also become null.
     */
    companion object {
        /** Parse one entry of the speaker list. */
        fun from(o: JSONObject) = Speaker(
            sn = o.optString("sn"),
            online = o.optBoolean("online", false),
            // lastSeen arrives as an ISO timestamp.
            lastSeen = parseIso(if (o.isNull("lastSeen")) null else o.optString("lastSeen")),
            wifiName = o.takeIf { !it.isNull("wifi") }?.optString("wifi")?.takeIf { it.isNotEmpty() },
            battery = if (o.isNull("battery")) null else o.optInt("battery"),
            firmware = o.takeIf { !it.isNull("firmware") }?.optString("firmware")?.takeIf { it.isNotEmpty() },
            model = o.takeIf { !it.isNull("model") }?.optString("model"),
            network = o.takeIf { !it.isNull("network") }?.optString("network"),
            language = if (o.isNull("language")) null else o.optString("language"),
            languages = o.optJSONArray("languages").strings(),
            languageFixed = o.optBoolean("languageFixed", false),
        )

        /**
         * A null array yields an empty list; entries that are not objects are skipped, and only a
         * blank serial or exactly "SELFTEST" is dropped.
         */
        fun list(array: JSONArray?): List<Speaker> =
            (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }
                .map(::from)
                // Drop blank serials and the SELFTEST placeholder.
                .filter { it.sn.isNotEmpty() && it.sn != "SELFTEST" }
    }
}
