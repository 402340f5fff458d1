/*
 * Derives a stable sync id for each task and converts tasks to and from JSON definitions. The id
 * comes from hashing one alias chosen from the task's fingerprints and trimmed key. A task written
 * by taskDefinitionJson and read back by taskFromDefinition keeps its fields, except status, which
 * is not stored and comes back as NEW.
 */
package com.example.wakayamaportal.sync

import com.example.wakayamaportal.hub.HubTask
import com.example.wakayamaportal.hub.TaskStatus
import com.example.wakayamaportal.hub.doneTaskFingerprints
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Duplicates collapse in the set, and a blank or whitespace-only key adds no "key:" alias.
 */
internal fun taskSyncAliases(task: HubTask): Set<String> = buildSet {
    addAll(task.doneTaskFingerprints())
    task.key.trim().takeIf { it.isNotBlank() }?.let { add("key:$it") }
}

/** Prefers a moodle alias, then the key alias, then the smallest alias, then the raw key. */
internal fun stableTaskSyncId(task: HubTask): String {
    val aliases = taskSyncAliases(task)
    // buildSet keeps insertion order, so when several moodle aliases exist, the first one added
    // wins.
    val stable = aliases.firstOrNull { it.startsWith("moodle:") }
        ?: aliases.firstOrNull { it.startsWith("key:") }
        ?: aliases.sorted().firstOrNull()
        ?: task.key
    // Only the first 40 hex digits (160 bits) are kept, and changing the "pelbenix-task-v2:" prefix
    // changes every id.
    return "task_" + sha256("pelbenix-task-v2:$stable").take(40)
}

/**
 * A null due time is written as 0.
 */
@Throws(JSONException::class)
internal fun taskDefinitionJson(task: HubTask): JSONObject = JSONObject()
    .put("key", task.key)
    .put("title", task.title)
    .put("courseTitle", task.courseTitle)
    .put("dueAtMillis", task.dueAtMillis ?: 0L)
    .put("sourceType", task.sourceType)
    .put("sourceUrl", task.sourceUrl)
    .put("summary", task.summary)
    .put("isNew", task.isNew)
    .put("imageUris", JSONArray().apply { task.imageUris.forEach { put(it) } })

internal fun taskFromDefinition(value: JSONObject): HubTask? {
    // A missing or blank key rejects the whole definition.
    val key = value.optString("key").takeIf { it.isNotBlank() } ?: return null
    return HubTask(
        key = key,
        title = value.optString("title"),
        courseTitle = value.optString("courseTitle"),
        dueAtMillis = value.optLong("dueAtMillis").takeIf { it > 0L },
        sourceType = value.optString("sourceType"),
        sourceUrl = value.optString("sourceUrl"),
        summary = value.optString("summary"),
        status = TaskStatus.NEW,
        isNew = value.optBoolean("isNew", true),
        imageUris = buildList {
            val array = value.optJSONArray("imageUris") ?: JSONArray()
            // Blank entries are dropped.
            for (index in 0 until array.length()) array.optString(index).takeIf { it.isNotBlank() }?.let(::add)
        }
    )
}

/**
 * Always yields 64 lowercase hex characters, two per digest byte.
 */
internal fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
    .digest(value.toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it) }
