/*
 * Reads the memo-report.json classpath resource once, when the object is first accessed, and
 * exposes its templates, fixedRules, counting and any named string array. A missing resource or
 * key throws at that point.
 */
package com.example.wakayamaportal.report

import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object MemoReportContract {
    val json: JSONObject = JSONObject(
        requireNotNull(MemoReportContract::class.java.getResourceAsStream("/memo-report.json"))
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() },
    )

    /**
     * Copies the templates array into a list so callers need no JSONArray indices.
     */
    val templates: List<JSONObject> = json.getJSONArray("templates").let { array ->
        (0 until array.length()).map { index -> array.getJSONObject(index) }
    }

    val fixedRules: String = json.getString("fixedRules")

    val counting: String = json.getString("counting")

    /**
     * Returns the strings stored under key; getJSONArray throws if the key is absent or not an
     * array.
     */
    fun choices(key: String): List<String> {
        val array: JSONArray = json.getJSONArray(key)
        return (0 until array.length()).map { index -> array.getString(index) }
    }
}
