/*
 * A named, identified preset of report input whose JSON stores only what reusableSettings()
 * returns.
 */
package com.example.wakayamaportal.report

import org.json.JSONObject

data class MemoReportPreset(val id: String, val name: String, val settings: MemoReportInput) {
    fun toJson() = JSONObject().put("id", id).put("name", name).put("settings", settings.reusableSettings().toJson())
}
