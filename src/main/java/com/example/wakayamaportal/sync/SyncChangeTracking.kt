/*
 * Hashes JSON documents in a form that ignores key order, and tracks note deletions. Both
 * tombstones and known map history IDs to deletion times in milliseconds. pendingNoteDeletions
 * picks the tombstones newer than what known records, and rememberPulledNoteDeletions merges
 * pulled deletions into a copy of known.
 */
package com.example.wakayamaportal.sync

import org.json.JSONArray
import org.json.JSONObject

internal fun documentSyncSignature(document: JSONObject): String {
    return sha256(canonicalSyncJson(document))
}

// Serializes JSON with sorted object keys so equal documents always hash the same.
private fun canonicalSyncJson(value: Any?): String {
    return when (value) {
        // Kotlin null and JSONObject.NULL both become null, so they hash alike; unsupported value
        // types throw from error().
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().sorted().joinToString(",", prefix = "{", postfix = "}") { key ->
            "${JSONObject.quote(key)}:${canonicalSyncJson(value.get(key))}"
        }
        is JSONArray -> (0 until value.length()).joinToString(",", prefix = "[", postfix = "]") { index ->
            canonicalSyncJson(value.get(index))
        }
        is String -> JSONObject.quote(value)
        is Number -> JSONObject.numberToString(value)
        is Boolean -> value.toString()
        else -> error("Unsupported sync JSON value")
    }
}

internal fun pendingNoteDeletions(
    tombstones: Map<String, Long>,
    known: JSONObject,
): Map<String, Long> {
    // optLong gives 0 for absent IDs, so known {a:100} with tombstones {a:100, b:50} yields
    // {b:50}.
    return tombstones.filter { (historyId, deletedAtMs) -> deletedAtMs > known.optLong(historyId) }
}

/**
 * Works on a copy reparsed from known's text, so the caller's known object is left unchanged.
 */
internal fun rememberPulledNoteDeletions(
    known: JSONObject,
    deleted: Map<String, Long>,
    acceptedIds: Set<String>,
): JSONObject {
    // Only accepted IDs are remembered, keeping the newest deletion time per ID.
    return JSONObject(known.toString()).also { updated ->
        deleted
            .filterKeys(acceptedIds::contains)
            .forEach { (historyId, deletedAtMs) ->
                updated.put(historyId, maxOf(updated.optLong(historyId), deletedAtMs))
        }
    }
}
