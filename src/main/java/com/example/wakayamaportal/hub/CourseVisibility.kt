/*
 * Tracks hidden course titles, each with a group label, in an immutable map keyed by
 * courseVisibilityKey of the title. hide and show return new copies instead of mutating. toJson
 * and fromJson carry the map through a versioned JSON object, and fromJson rebuilds it by
 * replaying hide for each stored entry.
 */
package com.example.wakayamaportal.hub

import org.json.JSONArray
import org.json.JSONObject

data class CourseVisibility(val hidden: Map<String, HiddenCourse> = emptyMap()) {
    fun isHidden(title: String): Boolean = hidden.containsKey(courseVisibilityKey(title))
    fun hide(titles: Collection<String>, group: String): CourseVisibility {
        val next = hidden.toMutableMap()
        titles.filter { it.isNotBlank() }.forEach {
            // A blank group falls back to 未分類, and a title whose key already exists is
            // overwritten, so the later duplicate wins.
            next[courseVisibilityKey(it)] = HiddenCourse(it.trim(), group.trim().ifBlank { "未分類" })
        }
        return copy(hidden = next)
    }
    fun show(title: String): CourseVisibility = copy(hidden = hidden - courseVisibilityKey(title))

    fun toJson(): String = JSONObject()
        .put("schemaVersion", 1)
        .put("hidden", JSONArray().apply {
            hidden.values.forEach { put(JSONObject().put("title", it.title).put("group", it.group)) }
        })
        .toString()

    companion object {
        val defaultGroups = (1..4).flatMap { year -> listOf("${year}年前期", "${year}年後期") } + "未分類"
        // Any parse failure, including null or empty input, yields an empty visibility instead of
        // throwing.
        fun fromJson(json: String?): CourseVisibility = runCatching {
            val array = JSONObject(json.orEmpty()).optJSONArray("hidden") ?: JSONArray()
            (0 until array.length()).fold(CourseVisibility()) { current, index ->
                val item = array.optJSONObject(index) ?: return@fold current
                current.hide(listOf(item.optString("title")), item.optString("group"))
            }
        }.getOrElse { CourseVisibility() }
    }
}
