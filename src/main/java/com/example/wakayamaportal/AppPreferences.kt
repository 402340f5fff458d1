/*
 * Holds two preference file names as compile-time string constants.
 */
package com.example.wakayamaportal

object AppPreferences {
    const val HUB_UI: String = "wakayama_hub_ui"
    const val TIMETABLE: String = "wakayama_tt"

}
