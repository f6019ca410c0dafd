/*
 * Helpers for JSON string arrays, UTC timestamps and language labels. Null or unparseable input
 * gives an empty list, 0L or a fallback label instead of throwing.
 */
package com.ixviria.app.ui

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray

fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    // Empty entries are dropped, so the list can be shorter than the array.
    return (0 until length()).map { optString(it) }.filter { it.isNotEmpty() }
}

fun parseIso(s: String?): Long {
    if (s.isNullOrEmpty()) return 0L
    val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    // A value without milliseconds or the trailing Z fails to parse and gives 0L.
    return try { f.parse(s)?.time ?: 0L } catch (_: Exception) { 0L }
}

fun languageName(code: String?): String = when (code) {
    "sw" -> "Kiswahili"
    "en" -> "English"
    "zh" -> "中文"
    else -> code ?: "—"
}
