/*
 * Turns a stored JSON array of task objects into HubTask values, keeping order, and returns an
 * empty list when nothing is stored. Absent optional fields fall back to defaults. Malformed JSON
 * or a missing key makes org.json throw, so the whole decode fails.
 */
package com.example.wakayamaportal.hub

import org.json.JSONArray

fun decodeHubTaskStorage(raw: String?): List<HubTask> {
    if (raw == null) return emptyList()
    val array = JSONArray(raw)
    return (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        val key = item.getString("key")
        require(key.isNotBlank()) { "保存された課題のIDが空です。元データを保持しています。" }
        HubTask(
            key = key,
            title = item.optString("title"),
            courseTitle = item.optString("courseTitle"),
            dueAtMillis = item.optLong("dueAtMillis").takeIf { it > 0L },
            sourceType = item.optString("sourceType"),
            sourceUrl = item.optString("sourceUrl"),
            summary = item.optString("summary"),
            status = item.optString("status").takeIf(String::isNotBlank)
                ?.let { enumValueOf<TaskStatus>(it) }
                ?: TaskStatus.NEW,
            statusUpdatedAt = item.optLong("statusUpdatedAt"),
            isNew = item.optBoolean("isNew", true),
            isImportant = item.optBoolean("isImportant"),
            imageUris = item.optJSONArray("imageUris")
                ?.let { uris ->
                    (0 until uris.length())
                        .map { uriIndex -> uris.optString(uriIndex).trim() }
                        .filter(String::isNotBlank)
                }
                ?: emptyList()
        )
    }
}
