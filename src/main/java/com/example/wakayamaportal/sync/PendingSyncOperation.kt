/*
 * Holds a queued sync operation and maps it to and from JSON with snake_case field names. fromJson
 * returns null unless all four string fields are present and non-blank. A missing or non-object
 * payload becomes an empty object.
 */
package com.example.wakayamaportal.sync

import org.json.JSONObject

/** A queued sync operation and its JSON form. */
internal data class PendingSyncOperation(
    val operationId: String,
    val kind: String,
    val entityType: String,
    val entityId: String,
    val payload: JSONObject
) {
    fun toJson(): JSONObject = JSONObject()
        .put("operation_id", operationId)
        .put("kind", kind)
        .put("entity_type", entityType)
        .put("entity_id", entityId)
        .put("payload", payload)

    companion object {
        fun fromJson(value: JSONObject): PendingSyncOperation? {
            // optString yields an empty string for absent keys, so the blank check below also
            // rejects missing fields.
            val id = value.optString("operation_id")
            val kind = value.optString("kind")
            val entityType = value.optString("entity_type")
            val entityId = value.optString("entity_id")
            if (id.isBlank() || kind.isBlank() || entityType.isBlank() || entityId.isBlank()) return null
            return PendingSyncOperation(
                id,
                kind,
                entityType,
                entityId,
                value.optJSONObject("payload") ?: JSONObject()
            )
        }
    }
}
