package com.example.wakayamaportal.sync

import org.json.JSONObject

/** A sync operation without an operation id. */
internal data class PendingSyncOperationDraft(
    val kind: String,
    val entityType: String,
    val entityId: String,
    val payload: JSONObject = JSONObject()
)
