/*
 * Keeps unsent changes in a pending-operation outbox and keeps sync bookkeeping, both in a private
 * SharedPreferences file, so they survive app restarts. Each write to the outbox reads the whole
 * stored JSON array, changes it in memory and writes the full array back. enqueueAll appends new
 * operations with random UUIDs, and acknowledge removes the IDs that have been sent. Every outbox
 * reader parses the array again and skips malformed entries. The remaining members are get/save
 * pairs for JSON objects, the revision number, a migration flag and an ID set. Unreadable stored
 * JSON is read back as an empty value.
 */
package com.example.wakayamaportal.sync

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * アプリの再起動後も変更点だけを保留するための同期ストア。
 */
class IncrementalSyncStore(context: Context) {
    /**
     * Uses the application context, so the store does not keep a caller's Activity alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences(
        PrefsName,
        Context.MODE_PRIVATE,
    )

    /**
     * Wraps one draft in a list. single() holds because enqueueAll returns exactly one ID for each
     * draft, and this list is never empty.
     */
    @Synchronized
    fun enqueue(
        kind: String,
        entityType: String,
        entityId: String,
        payload: JSONObject = JSONObject(),
    ): String = enqueueAll(
        listOf(PendingSyncOperationDraft(kind, entityType, entityId, payload)),
    ).single()

    /**
     * With commit = true the write blocks until it is stored. Otherwise apply() writes in the
     * background.
     */
    @Synchronized
    internal fun enqueueAll(
        drafts: List<PendingSyncOperationDraft>,
        commit: Boolean = false,
    ): List<String> {
        // Empty input returns right away without touching storage.
        if (drafts.isEmpty()) return emptyList()
        val operations = drafts.map { draft ->
            PendingSyncOperation(
                operationId = UUID.randomUUID().toString(),
                kind = draft.kind,
                entityType = draft.entityType,
                entityId = draft.entityId,
                payload = draft.payload,
            )
        }
        // Existing entries come first and new ones are appended, so stored order is enqueue order.
        val values = loadOperations().toMutableList()
        values += operations
        prefs.edit().apply {
            // Keeps only the newest 5,000 entries. For example, 4,998 stored plus 5 new makes
            // 5,003, and the 3 oldest are dropped.
            putString(KeyOutbox, operationsJson(values.takeLast(MaxPendingOperations)))
            if (commit) commit() else apply()
        }
        return operations.map { it.operationId }
    }

    /**
     * The maximum limits make loadBatch examine every stored operation. A match needs entity type
     * "document" and an entityId equal to section.
     */
    @Synchronized
    internal fun hasPendingDocument(section: String): Boolean =
        loadBatch(Int.MAX_VALUE, Int.MAX_VALUE).any {
            it.entityType == "document" && it.entityId == section
        }

    /**
     * Returns operations from the front of the outbox in stored order. It stops at limit items, or
     * earlier when the encoded JSON array would pass maxUtf8Bytes. If the outbox has any entries,
     * at least one is returned.
     */
    internal fun loadBatch(
        limit: Int = 100,
        maxUtf8Bytes: Int = 450_000,
    ): List<PendingSyncOperation> =
        loadOperations().takeBatchWithin(limit, maxUtf8Bytes) {
            it.toJson().toString()
        }

    @Synchronized
    fun pendingTaskStatusNames(): Map<String, String> =
        loadOperations()
            .filter { it.entityType == "task" }
            .mapNotNull { operation ->
                val status = when (operation.kind) {
                    "task_complete" -> "DONE"
                    "task_reopen", "task_set_status" ->
                        operation.payload.optString("status").takeIf(String::isNotBlank)
                    else -> null
                }
                status?.let { operation.entityId to it }
            }
            .toMap()

    @Synchronized
    fun acknowledge(operationIds: Set<String>) {
        // An empty set returns without rewriting storage. IDs that are not in the outbox are
        // ignored.
        if (operationIds.isEmpty()) return
        prefs.edit().apply {
            putString(
                KeyOutbox,
                operationsJson(
                    loadOperations().filterNot { it.operationId in operationIds },
                ),
            )
            apply()
        }
    }

    /**
     * Passes the full pending list to planOutboundSyncBatch. It also passes the same JSON encoding
     * that loadBatch measures, and a key that pairs entity type with entity ID.
     */
    internal fun outboundBatch(): OutboundSyncBatch<PendingSyncOperation> =
        planOutboundSyncBatch(
            pending = loadOperations(),
            encode = { it.toJson().toString() },
            entityKey = { it.entityType to it.entityId },
        )

    /**
     * Collected into a set, so several pending operations on one entity yield its ID once.
     */
    fun pendingEntityIds(type: String): Set<String> =
        loadOperations()
            .filter { it.entityType == type }
            .mapTo(mutableSetOf()) { it.entityId }

    /**
     * Returns 0 when no revision has been saved.
     */
    fun revision(): Long = prefs.getLong(KeyRevision, 0)

    fun saveRevision(value: Long) {
        // A negative value is stored as 0.
        prefs.edit().putLong(KeyRevision, value.coerceAtLeast(0)).apply()
    }

    fun migrationSeeded(): Boolean = prefs.getBoolean(KeyMigrationSeeded, false)

    fun markMigrationSeeded() {
        prefs.edit().putBoolean(KeyMigrationSeeded, true).apply()
    }

    fun taskDefinitions(): JSONObject = jsonObject(KeyTaskDefinitions)

    fun saveTaskDefinitions(value: JSONObject) {
        saveJsonObject(KeyTaskDefinitions, value)
    }

    fun taskAliases(): JSONObject = jsonObject(KeyTaskAliases)

    fun saveTaskAliases(value: JSONObject) {
        saveJsonObject(KeyTaskAliases, value)
    }

    fun taskStates(): JSONObject = jsonObject(KeyTaskStates)

    fun saveTaskStates(value: JSONObject) {
        saveJsonObject(KeyTaskStates, value)
    }

    fun sourceHashes(): JSONObject = jsonObject(KeySourceHashes)

    fun saveSourceHashes(value: JSONObject) {
        saveJsonObject(KeySourceHashes, value)
    }

    /**
     * A missing or unparsable value gives an empty set. Blank entries are skipped.
     */
    fun moodleTaskIds(): Set<String> {
        val array = runCatching {
            JSONArray(prefs.getString(KeyMoodleTaskIds, "[]").orEmpty())
        }.getOrDefault(JSONArray())
        return buildSet {
            for (index in 0 until array.length()) {
                val candidate = array.optString(index).takeIf(String::isNotBlank)
                if (candidate != null) add(candidate)
            }
        }
    }

    fun saveMoodleTaskIds(ids: Set<String>) {
        prefs.edit().putString(
            KeyMoodleTaskIds,
            JSONArray(ids.sorted()).toString(),
        ).apply()
    }

    fun noteHashes(): JSONObject = jsonObject(KeyNoteHashes)

    fun saveNoteHashes(value: JSONObject) {
        saveJsonObject(KeyNoteHashes, value)
    }

    fun deletedNoteMarkers(): JSONObject = jsonObject(KeyDeletedNoteMarkers)

    fun saveDeletedNoteMarkers(value: JSONObject) {
        saveJsonObject(KeyDeletedNoteMarkers, value)
    }

    fun documentHashes(): JSONObject = jsonObject(KeyDocumentHashes)

    fun saveDocumentHashes(value: JSONObject) {
        saveJsonObject(KeyDocumentHashes, value)
    }

    fun documents(): JSONObject = jsonObject(KeyDocuments)

    fun saveDocuments(value: JSONObject) {
        saveJsonObject(KeyDocuments, value)
    }

    fun localTaskStateHashes(): JSONObject = jsonObject(KeyLocalTaskStateHashes)

    fun saveLocalTaskStateHashes(
        value: JSONObject,
        commit: Boolean = false,
    ) {
        saveJsonObject(KeyLocalTaskStateHashes, value, commit)
    }

    /**
     * A missing key parses "{}". A corrupt value falls back to an empty object instead of
     * throwing.
     */
    private fun jsonObject(key: String): JSONObject = runCatching {
        JSONObject(prefs.getString(key, "{}").orEmpty())
    }.getOrDefault(JSONObject())

    private fun saveJsonObject(
        key: String,
        value: JSONObject,
        commit: Boolean = false,
    ) {
        prefs.edit().apply {
            putString(key, value.toString())
            if (commit) commit() else apply()
        }
    }

    /**
     * Entries that are not objects, or that fromJson rejects with null, are skipped, so one bad
     * entry does not lose the others.
     */
    private fun loadOperations(): List<PendingSyncOperation> {
        val array = runCatching {
            JSONArray(prefs.getString(KeyOutbox, "[]").orEmpty())
        }.getOrDefault(JSONArray())
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                PendingSyncOperation.fromJson(item)?.let(::add)
            }
        }
    }

    private fun operationsJson(operations: List<PendingSyncOperation>): String =
        JSONArray().apply {
            operations.forEach { put(it.toJson()) }
        }.toString()

    /**
     * Existing data is read back under these names. Renaming PrefsName or a key leaves earlier
     * saved values unread.
     */
    private companion object {
        const val PrefsName = "wakayama_incremental_sync_v2"
        const val KeyRevision = "revision"
        const val KeyOutbox = "outbox"
        const val KeyMigrationSeeded = "migration_seeded"
        const val KeyTaskDefinitions = "task_definitions"
        const val KeyTaskAliases = "task_aliases"
        const val KeyTaskStates = "task_states"
        const val KeyMoodleTaskIds = "moodle_task_ids"
        const val KeyNoteHashes = "note_hashes"
        const val KeyDeletedNoteMarkers = "deleted_note_markers"
        const val KeyDocumentHashes = "document_hashes"
        const val KeyDocuments = "documents"
        const val KeyLocalTaskStateHashes = "local_task_state_hashes"
        const val KeySourceHashes = "source_hashes"
        const val MaxPendingOperations = 5_000
    }
}
