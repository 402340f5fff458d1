/*
 * Records which background material goes into a report and round-trips it through JSON.
 */
package com.example.wakayamaportal.report

import org.json.JSONArray
import org.json.JSONObject

data class ReportBackgroundSelection(
    val enabled: Boolean = false,
    val basic: Boolean = true,
    val scope: String = "pieces",
    val careerIds: Set<String> = emptySet(),
    val entryIds: Set<String> = emptySet()
) {
    fun json() = JSONObject()
        .put("enabled", enabled).put("basic", basic).put("scope", scope)
        .put("careerIds", JSONArray(careerIds.toList()))
        .put("entryIds", JSONArray(entryIds.toList()))

    companion object {
        fun from(json: JSONObject) = ReportBackgroundSelection(
            enabled = json.optBoolean("enabled"), basic = json.optBoolean("basic", true),
            scope = json.optString("scope", "pieces").takeIf { it in listOf("pieces", "story", "all") } ?: "pieces",
            careerIds = json.optJSONArray("careerIds").strings().toSet(),
            entryIds = json.optJSONArray("entryIds").strings().toSet())
    }
}
