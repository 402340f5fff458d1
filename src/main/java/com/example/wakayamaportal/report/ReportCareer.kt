/*
 * Holds one career record and converts it to and from org.json objects, writing its experience
 * entries through ReportExperience.json and reading them back field by field in from.
 */
package com.example.wakayamaportal.report

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each career built without an explicit id gets a fresh random UUID string.
 */
data class ReportCareer(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val period: String = "",
    val story: String = "",
    val original: String = "",
    val entries: List<ReportExperience> = emptyList(),
    val archived: Boolean = false,
) {
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("period", period)
        .put("story", story).put("original", original)
        .put("entries", JSONArray(entries.map(ReportExperience::json)))
        .put("archived", archived)

    companion object {
        // Only "id" and "title" are mandatory here; a missing period, story or original becomes an
        // empty string and a missing archived flag becomes false.
        fun from(json: JSONObject) = ReportCareer(
            json.getString("id"), json.getString("title"), json.optString("period"), json.optString("story"),
            json.optString("original"), json.optJSONArray("entries").objects().map {
                // Every entry must carry id, kind, title and text, or the whole career fails to
                // load.
                ReportExperience(it.getString("id"), it.getString("kind"), it.getString("title"), it.getString("text"))
            }, json.optBoolean("archived")
        )
    }
}
