package com.example.wakayamaportal.sync

import com.example.wakayamaportal.hub.TaskStatus
import org.json.JSONArray
import org.json.JSONObject

/**
 * A pending status that parses wins over the remote one; if neither parses, localStatus is kept.
 */
internal fun resolvePulledTaskStatus(
    localStatus: TaskStatus,
    remoteStatusName: String,
    pendingStatusName: String?
): TaskStatus =
    listOfNotNull(pendingStatusName, remoteStatusName)
        .mapNotNull { name -> runCatching { TaskStatus.valueOf(name) }.getOrNull() }
        .firstOrNull()
        ?: localStatus

private fun JSONArray?.forEachObject(block: (JSONObject) -> Unit) {
    if (this == null) return
    for (index in 0 until length()) {
        val item = optJSONObject(index) ?: continue
        block(item)
    }
}
