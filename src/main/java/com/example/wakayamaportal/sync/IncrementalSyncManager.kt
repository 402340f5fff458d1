/*
 * Keeps an outbox of task, note and document operations and exchanges it with a remote incremental
 * sync function reached through AppBackupManager. Local changes are found by comparing stored
 * hashes or signatures with the current data, and each difference is queued in
 * IncrementalSyncStore. sync() pushes the outbox in batches until the server has confirmed it all.
 * It then pulls pages of changes since the stored revision and merges them into the task, note and
 * document stores. Items with queued operations or unsent local edits are protected from pulled
 * data. Task identity goes through server-supplied aliases before falling back to a local stable
 * id.
 */
package com.example.wakayamaportal.sync

import android.content.Context
import com.example.wakayamaportal.AppBackupManager
import com.example.wakayamaportal.hub.HubLocalStore
import com.example.wakayamaportal.hub.HubTask
import com.example.wakayamaportal.hub.TaskStatus
import com.example.wakayamaportal.hub.doneTaskFingerprints
import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteStore
import org.json.JSONArray
import org.json.JSONObject

object IncrementalSyncManager {
    /**
     * Compares the current non-manual tasks with the id set saved on the previous call. Each
     * task's source is recorded, and every canonical id present before but missing now gets one
     * task_source_missing operation. Example: previous {a, b} and current {b, c} enqueue only a,
     * then {b, c} becomes the new baseline.
     */
    @Synchronized
    fun recordMoodleSourceSnapshot(context: Context, tasks: List<HubTask>) {
        val store = IncrementalSyncStore(context)
        // A task counts as manual by sourceType "manual" or by a key starting with "manual_";
        // either one excludes it.
        val currentMoodle = tasks.filter {
            it.sourceType != "manual" && !it.key.startsWith("manual_")
        }
        currentMoodle.forEach { recordTaskSource(context, it) }

        // Ids go through the alias map, so a task seen under a different alias still matches its
        // earlier canonical id.
        val currentIds = currentMoodle.mapTo(linkedSetOf()) {
            resolveCanonicalTaskId(store, it)
        }
        val previousIds = store.moodleTaskIds()
        (previousIds - currentIds).forEach { taskId ->
            store.enqueue("task_source_missing", "task", taskId)
        }
        store.saveMoodleTaskIds(currentIds)
    }

    /**
     * The fingerprint covers the definition JSON plus the aliases, sorted and joined with "|", so
     * a change in alias order alone queues nothing. An unchanged fingerprint returns early.
     */
    @Synchronized
    fun recordTaskSource(context: Context, task: HubTask) {
        val store = IncrementalSyncStore(context)
        val id = resolveCanonicalTaskId(store, task)
        val definition = taskDefinitionJson(task)
        val aliases = taskSyncAliases(task).sorted()
        val fingerprint = sha256(definition.toString() + aliases.joinToString("|"))
        val hashes = store.sourceHashes()
        if (hashes.optString(id) == fingerprint) return
        store.enqueue(
            "task_upsert_source",
            "task",
            id,
            JSONObject()
                .put("source_kind", if (task.sourceType == "manual") "manual" else "moodle")
                .put("definition", definition)
                .put("aliases", JSONArray(aliases))
        )
        // The hash is saved only after the operation is in the outbox.
        hashes.put(id, fingerprint)
        store.saveSourceHashes(hashes)
    }

    @Synchronized
    fun recordTaskStatus(context: Context, task: HubTask, previousStatus: TaskStatus? = null) {
        recordTaskStatuses(context, listOf(task to previousStatus))
    }

    /**
     * Stages the operations, then stores each task's state signature so reconcileLocalTaskStates
     * does not queue the same change again.
     */
    @Synchronized
    fun recordTaskStatuses(context: Context, changes: List<Pair<HubTask, TaskStatus?>>) {
        stageTaskStatuses(context, changes)
        rememberTaskStatuses(context, changes.map { (task, _) -> task })
    }

    @Synchronized
    fun stageTaskStatuses(context: Context, changes: List<Pair<HubTask, TaskStatus?>>) {
        val store = IncrementalSyncStore(context)
        // associateBy keeps the last change for each canonical id, so duplicates in the list
        // collapse into one operation.
        val operations = changes.associateBy { (task, _) ->
            resolveCanonicalTaskId(store, task)
        }.map { (taskId, change) ->
            val (task, previousStatus) = change
            // A non-DONE status is sent as task_reopen when the caller says the task was DONE, or
            // when the last pulled server state is DONE; otherwise it is a plain task_set_status.
            val isRestore = task.status != TaskStatus.DONE && (
                previousStatus == TaskStatus.DONE ||
                    previousServerStatus(store, taskId) == TaskStatus.DONE.name
                )
            when {
                // Completion carries no payload; the other two kinds send the status name.
                task.status == TaskStatus.DONE -> PendingSyncOperationDraft(
                    kind = "task_complete",
                    entityType = "task",
                    entityId = taskId
                )
                else -> PendingSyncOperationDraft(
                    kind = if (isRestore) "task_reopen" else "task_set_status",
                    entityType = "task",
                    entityId = taskId,
                    payload = JSONObject().put("status", task.status.name)
                )
            }
        }
        store.enqueueAll(operations, commit = true)
    }

    /**
     * Overwrites the state signature of each given task without queueing anything, marking that
     * state as already handled.
     */
    @Synchronized
    fun rememberTaskStatuses(context: Context, tasks: List<HubTask>) {
        val store = IncrementalSyncStore(context)
        val hashes = store.localTaskStateHashes()
        tasks.forEach { task ->
            hashes.put(resolveCanonicalTaskId(store, task), localTaskStateSignature(task))
        }
        store.saveLocalTaskStateHashes(hashes, commit = true)
    }

    /**
     * Sends the current flag value rather than a toggle, then records the state signature for
     * reconciliation.
     */
    @Synchronized
    fun recordTaskImportant(context: Context, task: HubTask) {
        val store = IncrementalSyncStore(context)
        store.enqueue(
            "task_set_important",
            "task",
            resolveCanonicalTaskId(store, task),
            JSONObject().put("important", task.isImportant)
        )
        rememberLocalTaskState(store, resolveCanonicalTaskId(store, task), task)
    }

    /**
     * Only queues the deletion; no stored hash or definition is changed here.
     */
    @Synchronized
    fun recordTaskDeleted(context: Context, task: HubTask) {
        val store = IncrementalSyncStore(context)
        store.enqueue("task_delete", "task", resolveCanonicalTaskId(store, task))
    }

    /**
     * Runs one full cycle: optional bootstrap, collecting local changes, pushing, pulling, then
     * collecting again. All public methods except remoteChanged lock the same object, so nested
     * calls from here re-enter the lock.
     */
    @Synchronized
    fun sync(context: Context): IncrementalSyncResult {
        val appContext = context.applicationContext
        val syncStore = IncrementalSyncStore(appContext)
        // Before the first seeding, the server is asked to bootstrap and its state is pulled.
        // Seeding then resolves task ids through the pulled aliases and starts from the merged
        // task list.
        if (!syncStore.migrationSeeded()) {
            AppBackupManager.callIncrementalSyncFunction(
                appContext,
                JSONObject().put("mode", "sync_bootstrap")
            )
            pullRemoteChanges(appContext, syncStore)
        }
        // Queues every local task once; later runs skip this because of the seeded flag.
        seedMigrationIfNeeded(appContext, syncStore)
        reconcileLocalTaskStates(appContext, syncStore)
        recordLocalNotes(appContext, syncStore)
        recordLocalDocuments(appContext, syncStore)

        var pushed = 0
        // Pushes until outboundBatch returns no operations; each round removes only the operations
        // the server confirmed by operation_id.
        while (true) {
            val batch = syncStore.outboundBatch()
            if (batch.operations.isEmpty()) {
                break
            }
            val request = JSONObject()
                .put("mode", "sync_push")
                .put("device_id", AppBackupManager.incrementalSyncDeviceId(appContext))
                .put("operations", JSONArray().apply {
                    batch.operations.forEach { put(it.toJson()) }
                })
            val response = AppBackupManager.callIncrementalSyncFunction(appContext, request)
            val acceptedIds = mutableSetOf<String>()
            val results = response.optJSONArray("results") ?: JSONArray()
            for (index in 0 until results.length()) {
                val result = results.optJSONObject(index) ?: continue
                result.optString("operation_id").takeIf { it.isNotBlank() }?.let {
                    acceptedIds.add(it)
                }
            }
            // If the server confirms nothing, this throws and ends the sync instead of sending the
            // same batch again and again.
            check(acceptedIds.isNotEmpty()) { "同期操作を確認できませんでした。" }
            syncStore.acknowledge(acceptedIds)
            pushed += acceptedIds.size
        }

        // Pulling after the push means the server already holds the local changes when remote data
        // is merged.
        val pulled = pullRemoteChanges(appContext, syncStore)
        // Recording again queues any note or document whose content after the merge no longer
        // matches its stored hash, for the next pass.
        recordLocalNotes(appContext, syncStore)
        recordLocalDocuments(appContext, syncStore)
        // A non-empty batch here sets needsAnotherPass; taskCount is the size of the merged task
        // list from the last pulled page.
        val remaining = syncStore.outboundBatch()
        return IncrementalSyncResult(
            revision = syncStore.revision(),
            pushedOperations = pushed,
            taskCount = pulled,
            needsAnotherPass = remaining.operations.isNotEmpty(),
            deferredOperations = remaining.deferredOperations
        )
    }

    private fun pullRemoteChanges(context: Context, syncStore: IncrementalSyncStore): Int {
        HubLocalStore(context).loadTasks()
        var applied = 0
        while (true) {
            // The note store, snapshots and protection sets are rebuilt for each page, because the
            // previous page may have changed notes and documents.
            val noteStore = StudyNoteStore(context)
            val localNotesAtPullStart = noteStore.loadNotesStrict()
            val collectionsBeforePull = noteStore.collectionsSyncDocument().toString()
            // Local collections are protected when a collections document is still queued, or when
            // the current document no longer matches its last synced signature, meaning it holds
            // unsent edits.
            val collectionsProtected = syncStore.hasPendingDocument("notes.collections") ||
                syncStore.documentHashes().optString("notes.collections") !=
                documentSyncSignature(JSONObject(collectionsBeforePull))
            val hashes = syncStore.noteHashes()
            // A note is dirty when its current hash differs from the stored one. This hash formula
            // must match recordLocalNotes and applyChangedNotes exactly, or every note would look
            // edited.
            val dirtyNotes = localNotesAtPullStart.filter { note ->
                hashes.optString(note.id) !=
                    sha256(noteHeaderJson(note).toString() + noteBodyJson(note) + encodeTranscript(note.transcript))
            }
            // Protected notes are those with queued operations, dirty notes, and notes whose local
            // tombstone is newer than the deletion marker already sent; optLong gives 0 for ids
            // never sent.
            val protectedNoteIds = syncStore.pendingEntityIds("note").toMutableSet()
            dirtyNotes.forEach { protectedNoteIds.add(it.id) }
            val knownMarkers = syncStore.deletedNoteMarkers()
            noteStore.loadDeletedNoteTombstones()
                .filter { (id, deletedAt) -> deletedAt > knownMarkers.optLong(id) }
                .forEach { (id, _) -> protectedNoteIds.add(id) }
            // Asks for a page of at most 250 changes after the stored revision.
            val request = JSONObject()
                .put("mode", "sync_pull")
                .put("since_revision", syncStore.revision())
                .put("limit", 250)
            val response = AppBackupManager.callIncrementalSyncFunction(context, request)
            applied = applyPull(
                context,
                syncStore,
                response,
                localNotesAtPullStart,
                protectedNoteIds,
                collectionsBeforePull,
                collectionsProtected
            )
            // The revision advances after each page is applied; if the response has no revision,
            // the stored value is kept.
            syncStore.saveRevision(response.optLong("revision", syncStore.revision()))
            // The loop ends when the server reports no more pages or leaves out has_more.
            if (!response.optBoolean("has_more", false)) break
        }
        return applied
    }

    /**
     * Reports whether the server's head revision is above the stored one; a response without a
     * revision reads as 0. Unlike the other public methods, it does not take the lock.
     */
    fun remoteChanged(context: Context): Boolean {
        val revision = IncrementalSyncStore(context).revision()
        val response = AppBackupManager.callIncrementalSyncFunction(
            context,
            JSONObject().put("mode", "sync_head")
        )
        return response.optLong("revision") > revision
    }

    private fun seedMigrationIfNeeded(context: Context, syncStore: IncrementalSyncStore) {
        if (syncStore.migrationSeeded()) return
        // Queues the source and status of every local task, plus the importance flag for important
        // tasks only. The seeded flag is set afterwards, so an exception here means seeding runs
        // again on the next sync.
        HubLocalStore(context).loadTasks().forEach { task ->
            recordTaskSource(context, task)
            recordTaskStatus(context, task)
            if (task.isImportant) {
                recordTaskImportant(context, task)
            }
        }
        syncStore.markMigrationSeeded()
    }

    /**
     * Catches task changes made outside the record methods by comparing each task's
     * "STATUS|important" signature with the stored one; any difference queues both a status and an
     * importance operation.
     */
    private fun reconcileLocalTaskStates(context: Context, syncStore: IncrementalSyncStore) {
        val known = syncStore.localTaskStateHashes()
        HubLocalStore(context).loadTasks().forEach { task ->
            val taskId = resolveCanonicalTaskId(syncStore, task)
            val current = localTaskStateSignature(task)
            // known is updated in place and saved once after the loop.
            if (known.optString(taskId) != current) {
                recordTaskStatus(context, task)
                recordTaskImportant(context, task)
                known.put(taskId, current)
            }
        }
        syncStore.saveLocalTaskStateHashes(known)
    }

    private fun recordLocalNotes(context: Context, syncStore: IncrementalSyncStore) {
        val noteStore = StudyNoteStore(context)
        val hashes = syncStore.noteHashes()
        // A changed note is queued as two operations, header and body, with the compressed
        // transcript in the body; unchanged notes queue nothing.
        noteStore.loadNotesStrict().forEach { note ->
            val header = noteHeaderJson(note)
            val body = noteBodyJson(note)
            val transcript = encodeTranscript(note.transcript)
            val signature = sha256(header.toString() + body + transcript)
            if (hashes.optString(note.id) != signature) {
                syncStore.enqueue("note_upsert_header", "note", note.id, JSONObject().put("header", header))
                syncStore.enqueue(
                    "note_upsert_body",
                    "note",
                    note.id,
                    JSONObject().put("body", body).put("transcript", transcript)
                )
                hashes.put(note.id, signature)
            }
        }
        syncStore.saveNoteHashes(hashes)

        // Tombstones not yet covered by a sent marker become note_delete operations, and their
        // deletion time is stored as the new marker.
        val sentDeletions = syncStore.deletedNoteMarkers()
        pendingNoteDeletions(noteStore.loadDeletedNoteTombstones(), sentDeletions).forEach { (noteId, deletedAt) ->
            syncStore.enqueue("note_delete", "note", noteId)
            sentDeletions.put(noteId, deletedAt)
        }
        syncStore.saveDeletedNoteMarkers(sentDeletions)
    }

    /**
     * Compares each section of the backup snapshot, plus the note collections, by signature and
     * queues the whole document when it differs; values that are not JSON objects are skipped.
     */
    private fun recordLocalDocuments(context: Context, syncStore: IncrementalSyncStore) {
        val hashes = syncStore.documentHashes()
        val documents = AppBackupManager.incrementalDocumentSnapshot(context)
            .put("notes.collections", StudyNoteStore(context).collectionsSyncDocument())
        val keys = documents.keys()
        while (keys.hasNext()) {
            val section = keys.next()
            val document = documents.optJSONObject(section) ?: continue
            val signature = documentSyncSignature(document)
            if (hashes.optString(section) != signature) {
                syncStore.enqueue(
                    "document_put",
                    "document",
                    section,
                    JSONObject().put("document", document)
                )
                hashes.put(section, signature)
            }
        }
        syncStore.saveDocumentHashes(hashes)
    }

    private fun applyPull(
        context: Context,
        syncStore: IncrementalSyncStore,
        response: JSONObject,
        localNotesAtPullStart: List<StudyNote>,
        protectedNoteIds: Set<String>,
        collectionsBeforePull: String,
        collectionsProtected: Boolean
    ): Int {
        // Definitions, aliases and states from the page are merged into the stored maps by key,
        // later entries replacing earlier ones. They are saved before tasks are rebuilt, so the
        // canonical ids below already use the new aliases.
        val definitions = syncStore.taskDefinitions()
        response.optJSONArray("tasks")?.let { array ->
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                definitions.put(item.getString("task_id"), item)
            }
        }
        syncStore.saveTaskDefinitions(definitions)

        val aliases = syncStore.taskAliases()
        response.optJSONArray("task_aliases")?.let { array ->
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                aliases.put(item.getString("alias"), item.getString("task_id"))
            }
        }
        syncStore.saveTaskAliases(aliases)

        val states = syncStore.taskStates()
        response.optJSONArray("task_states")?.let { array ->
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                states.put(item.getString("task_id"), item)
            }
        }
        syncStore.saveTaskStates(states)

        val localDocuments = syncStore.documents()
        val documentHashes = syncStore.documentHashes()
        response.optJSONArray("documents")?.let { array ->
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val section = item.optString("section").takeIf { it.isNotBlank() } ?: continue
                // A section with a queued outbound document is left alone, so local edits win
                // until they are pushed.
                if (syncStore.hasPendingDocument(section)) continue
                // A deleted section is dropped only from the stored document map; nothing is
                // applied to the app and its hash entry stays.
                if (item.optBoolean("deleted")) {
                    localDocuments.remove(section)
                    continue
                }
                val document = item.optJSONObject("document") ?: JSONObject()
                val signature = documentSyncSignature(document)
                // A section whose signature matches the stored hash is not applied again, but it
                // is still stored below.
                if (documentHashes.optString(section) != signature) {
                    if (section == "notes.collections") {
                        val applied = StudyNoteStore(context).applyCollectionsSyncDocument(
                            document,
                            collectionsBeforePull,
                            collectionsProtected
                        )
                        if (!applied) {
                            // Forget the hash so the document is applied again on a later pull.
                            documentHashes.remove(section)
                            continue
                        }
                    } else {
                        AppBackupManager.applyIncrementalDocument(context, section, document)
                    }
                }
                documentHashes.put(section, signature)
                localDocuments.put(section, document)
            }
        }
        syncStore.saveDocuments(localDocuments)
        syncStore.saveDocumentHashes(documentHashes)

        val localStore = HubLocalStore(context)
        val localTasks = localStore.loadTasks()
        val pendingStatuses = syncStore.pendingTaskStatusNames()
        val pendingTaskIds = syncStore.pendingEntityIds("task")
        val visible = linkedMapOf<String, HubTask>()
        // Local tasks are keyed by canonical id; a later task with the same id replaces an earlier
        // one.
        localTasks.forEach { task ->
            visible[resolveCanonicalTaskId(syncStore, task)] = task
        }
        // Remote definitions replace the task details while the local state fields are kept.
        definitions.keys().forEach { taskId ->
            if (taskId !in pendingTaskIds) {
                // Runs over every stored definition, not only this page's. Tasks with queued
                // operations, with source_present false, or whose definition does not parse are
                // not touched.
                val entry = definitions.optJSONObject(taskId)
                if (entry == null || !entry.optBoolean("source_present", true)) return@forEach
                val definition = entry.optJSONObject("definition") ?: return@forEach
                val remote = taskFromDefinition(definition) ?: return@forEach
                val local = visible[taskId]
                // Local images are kept when there are any; otherwise the remote ones are used.
                visible[taskId] = local?.let {
                    remote.copy(
                        status = it.status,
                        statusUpdatedAt = it.statusUpdatedAt,
                        isNew = it.isNew,
                        isImportant = it.isImportant,
                        imageUris = it.imageUris.takeIf { uris -> uris.isNotEmpty() } ?: remote.imageUris
                    )
                } ?: remote
            }
        }

        val observedFingerprints = mutableSetOf<String>()
        // Tasks with queued operations and tasks without a pulled state stay as they are, and
        // tasks whose state is marked deleted are dropped from the list.
        val mergedTasks = visible.mapNotNull { (taskId, task) ->
            if (taskId in pendingTaskIds) return@mapNotNull task
            val state = states.optJSONObject(taskId) ?: return@mapNotNull task
            if (state.optBoolean("deleted")) return@mapNotNull null
            val resolvedStatus = resolvePulledTaskStatus(
                localStatus = task.status,
                remoteStatusName = state.optString("status"),
                pendingStatusName = pendingStatuses[taskId]
            )
            // Fingerprints are collected only from tasks that end up not DONE, and go to the local
            // store with the merged list.
            if (resolvedStatus != TaskStatus.DONE) {
                observedFingerprints.addAll(task.doneTaskFingerprints())
            }
            // statusUpdatedAt takes the state's revision, 0 if missing; a DONE task loses its new
            // flag; importance falls back to the local value.
            task.copy(
                status = resolvedStatus,
                statusUpdatedAt = state.optLong("revision"),
                isNew = if (resolvedStatus == TaskStatus.DONE) false else task.isNew,
                isImportant = state.optBoolean("important", task.isImportant)
            )
        }
        localStore.saveTasksFromIncrementalSync(mergedTasks, observedFingerprints)
        // Storing the merged signatures stops reconcileLocalTaskStates from sending pulled state
        // back as a local change.
        val localStates = syncStore.localTaskStateHashes()
        mergedTasks.forEach { task ->
            localStates.put(resolveCanonicalTaskId(syncStore, task), localTaskStateSignature(task))
        }
        syncStore.saveLocalTaskStateHashes(localStates)

        applyChangedNotes(context, syncStore, response, localNotesAtPullStart, protectedNoteIds)
        // The count includes every local task kept, not only those changed by this page.
        return mergedTasks.size
    }

    private fun applyChangedNotes(
        context: Context,
        syncStore: IncrementalSyncStore,
        response: JSONObject,
        localNotesAtPullStart: List<StudyNote>,
        protectedNoteIds: Set<String>
    ) {
        // Nothing happens when the page has no note headers.
        val headers = response.optJSONArray("note_headers") ?: JSONArray()
        if (headers.length() == 0) return
        val noteStore = StudyNoteStore(context)
        // The snapshot starts from the notes as they were before the pull, and each header then
        // changes it.
        val noteSnapshot = localNotesAtPullStart.associateBy { it.id }.toMutableMap()
        val deletions = mutableMapOf<String, Long>()
        for (index in 0 until headers.length()) {
            val item = headers.optJSONObject(index) ?: continue
            val noteId = item.optString("note_id").takeIf { it.isNotBlank() } ?: continue
            // Protected notes are skipped entirely, so their local edits and pending deletions are
            // not overwritten.
            if (protectedNoteIds.contains(noteId)) continue
            // A deletion records the header's revision, or 0 if it has none.
            if (item.optBoolean("deleted")) {
                noteSnapshot.remove(noteId)
                deletions[noteId] = item.optLong("revision")
                continue
            }
            // Each changed note needs its own request for its body; a response without note_body
            // leaves the local note as it was.
            val bodyResponse = AppBackupManager.callIncrementalSyncFunction(
                context,
                JSONObject().put("mode", "sync_note_body").put("note_id", noteId)
            )
            val body = bodyResponse.optJSONObject("note_body") ?: continue
            noteSnapshot[noteId] = noteFromSyncJson(
                noteId,
                item.optJSONObject("header") ?: JSONObject(),
                body.optJSONObject("body") ?: JSONObject(),
                body.optString("transcript")
            )
        }
        val merge = noteStore.applyNotesFromIncrementalSync(
            localNotesAtPullStart,
            noteSnapshot.values.toList(),
            deletions,
            protectedNoteIds
        )
        // Deletion markers are updated with the pulled deletions, together with the ids the merge
        // accepted.
        syncStore.saveDeletedNoteMarkers(
            rememberPulledNoteDeletions(syncStore.deletedNoteMarkers(), deletions, merge.acceptedIds)
        )
        val noteHashes = syncStore.noteHashes()
        // Accepted notes get fresh hashes so recordLocalNotes does not push pulled content back as
        // a local edit.
        noteSnapshot.values.filter { merge.acceptedIds.contains(it.id) }.forEach { note ->
            noteHashes.put(
                note.id,
                sha256(noteHeaderJson(note).toString() + noteBodyJson(note) + encodeTranscript(note.transcript))
            )
        }
        syncStore.saveNoteHashes(noteHashes)
    }

    /**
     * Takes the first alias, in taskSyncAliases order, that the server maps to a task id; if no
     * alias is mapped, the local stable id is used.
     */
    private fun resolveCanonicalTaskId(store: IncrementalSyncStore, task: HubTask): String {
        val aliases = store.taskAliases()
        return taskSyncAliases(task).firstNotNullOfOrNull { alias ->
            aliases.optString(alias).takeIf { it.isNotBlank() }
        } ?: stableTaskSyncId(task)
    }

    /**
     * Returns an empty string when no state has been pulled for the task.
     */
    private fun previousServerStatus(store: IncrementalSyncStore, taskId: String): String {
        return store.taskStates().optJSONObject(taskId)?.optString("status").orEmpty()
    }

    private fun rememberLocalTaskState(store: IncrementalSyncStore, id: String, task: HubTask) {
        store.localTaskStateHashes().let { hashes ->
            hashes.put(id, localTaskStateSignature(task))
            store.saveLocalTaskStateHashes(hashes)
        }
    }

    /**
     * A DONE task marked important gives "DONE|true".
     */
    private fun localTaskStateSignature(task: HubTask): String = "${task.status.name}|${task.isImportant}"
}

/**
 * The queued status wins, then the remote one, then the local one; names that are not TaskStatus
 * constants, including "", are skipped. Example: pending "x" with remote "DONE" gives DONE;
 * pending null with remote "" keeps the local status.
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

/**
 * Calls block for each entry that is a JSON object; a null array does nothing.
 */
private fun JSONArray?.forEachObject(block: (JSONObject) -> Unit) {
    if (this == null) return
    for (index in 0 until length()) {
        val item = optJSONObject(index) ?: continue
        block(item)
    }
}
