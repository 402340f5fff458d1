/*
 * Holds the default shortcut order and parses the legacy form, a JSON array of shortcut names.
 */
package com.example.wakayamaportal.hub

import org.json.JSONArray
import org.json.JSONException

val defaultHomeShortcuts = listOf(
    HomeShortcut.TIMETABLE,
    HomeShortcut.LIBRARY,
    HomeShortcut.CANCEL,
    HomeShortcut.BULLETINS
)

@Throws(JSONException::class)
fun decodeHomeShortcuts(raw: String?): List<HomeShortcut> {
    if (raw == null) return defaultHomeShortcuts
    val array = JSONArray(raw)
    return buildList {
        // Unknown names are skipped, and distinct keeps each shortcut at its first position.
        repeat(array.length()) { index ->
            HomeShortcut.entries.firstOrNull { it.name == array.getString(index) }?.let(::add)
        }
    }.distinct()
}
