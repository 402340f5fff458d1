/*
 * Stores study notes, note collections and note deletion records as JSON strings under three keys
 * of the store from StudyNoteDatabase.get, and decodes them again on every read instead of caching
 * them. Each write path takes noteLock, reloads the current list, applies one change and writes
 * the whole list back with commit, raising an error when the commit reports failure. Deletion
 * records map note ids to deletion times, and AI saves, report drafts and sync merges check them
 * so a deleted note is not silently brought back. Local edits end by requesting a cloud sync
 * through AppBackupManager, while the sync-apply and legacy-merge paths write without that
 * request.
 */
package com.example.wakayamaportal.study

import android.content.Context
import com.example.wakayamaportal.AppBackupManager
import com.example.wakayamaportal.report.MemoReportDraft
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**** 授業ノートの本文、まとめ一覧、削除済みIDを読み書きする ****/
class StudyNoteStore(context: Context) {
    /**
     * Kept only for sync requests, so the store does not hold on to a short-lived context.
     */
    private val appContext = context.applicationContext
    private val storage = StudyNoteDatabase.get(context)

/**** 授業ノート一覧を読み込む ****/
    fun loadNotes(): List<StudyNote> = loadNotesStrict()

/**** 保存済みのノート一覧をロック内で読み込む ****/
    internal fun loadNotesStrict(): List<StudyNote> = synchronized(noteLock) {
        // A missing key reaches decodeStudyNotes as null, and how null or malformed text is
        // handled is decided there.
        decodeStudyNotes(storage.getString(KEY_NOTES_JSON, null))
    }

/**** 最新のノート一覧にメモ下書きを適用し、保存できたときだけ書き込む ****/
    internal fun saveMemoDraft(draft: NoteMemoDraft): MemoSaveResult = synchronized(noteLock) {
        // Reading inside the lock checks the draft against the list as stored now, not against a
        // copy a screen loaded earlier.
        val current = loadNotesStrict()
        val result = applyMemoDraft(current.firstOrNull { it.id == draft.noteId }, draft, System.currentTimeMillis())
        when (result) {
            is MemoSaveResult.Saved -> {
                // Replacing by id keeps every other note and the list order unchanged. Nothing is
                // written and no sync is requested unless the result is Saved.
                saveAll(current.map { if (it.id == result.note.id) result.note else it })
                requestCrossDeviceSync()
            }
            else -> Unit
        }
        result
    }

/**** 指定IDの授業ノートを一覧から取り出す ****/
    fun loadNote(id: String): StudyNote? = loadNotes().firstOrNull { it.id == id }

/**** 差分同期の結果をマージし、受理した削除情報と一緒に保存する ****/
    @Throws(JSONException::class)
    internal fun applyNotesFromIncrementalSync(before: List<StudyNote>, incoming: List<StudyNote>, deleted: Map<String, Long>, protectedIds: Set<String>): NoteSyncMerge = synchronized(noteLock) {
        // The merge receives the pre-sync snapshot, the list stored now and the downloaded notes,
        // so local edits made during the network round trip are weighed against the download.
        val merged = mergeNoteSyncSnapshot(before, loadNotesStrict(), incoming, protectedIds, deleted.keys)
        val tombstones = JSONObject(storage.getString(KEY_DELETED_NOTES_JSON, "{}").orEmpty())
        // Only deletions that the merge accepted are recorded, and an existing record keeps the
        // later time: stored 2000 and incoming 1500 gives 2000.
        deleted.filterKeys { it in merged.acceptedIds }.forEach { (id, at) ->
            tombstones.put(id, maxOf(tombstones.optLong(id), at))
        }
        // Notes and deletion records are put into the same edit and committed once, so the call
        // either stores both or throws.
        val written = storage.edit()
            .putString(KEY_NOTES_JSON, JSONArray().apply { merged.notes.forEach { put(it.toJson()) } }.toString())
            .putString(KEY_DELETED_NOTES_JSON, tombstones.toString()).commit()
        if (!written) error("同期したノートを保存できませんでした。")
        merged
    }

/**** 削除済みノートIDと削除時刻を読み込む（読めない値は空として扱う） ****/
    fun loadDeletedNoteTombstones(): Map<String, Long> {
        // A corrupt stored value falls back to an empty object instead of throwing.
        val json = runCatching { JSONObject(storage.getString(KEY_DELETED_NOTES_JSON, "{}").orEmpty()) }.getOrDefault(JSONObject())
        // optLong gives 0 for non-numeric entries, so those and any zero or negative times are
        // dropped: {"a": 5, "b": "x"} yields only a → 5.
        return buildMap { json.keys().forEach { id -> json.optLong(id).takeIf { it > 0L }?.let { put(id, it) } } }
    }

/**** まとめ一覧を読み込む ****/
    fun loadCollections(): List<StudyNoteCollection> = synchronized(noteLock) {
        decodeStudyCollections(storage.getString(KEY_COLLECTIONS_JSON, null))
    }

/**** AI出力JSONから授業ノートを作って保存する。stableIdのノートが既にあればそれを返す ****/
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun saveFromAi(noteJson: JSONObject, pageTitle: String, pageUrl: String, fallbackCourseName: String = "", videoCount: Int = 1, audioDeleted: Boolean = true, initialMemo: String = "", noteType: String = "", stableId: String? = null): StudyNote {
        val now = System.currentTimeMillis()
        // Without stableId every call gets a new random id and creates a separate note. With it,
        // repeated calls return the note saved first while that note exists.
        val id = stableId ?: UUID.randomUUID().toString()
        // The blank result of chooseCourseName falls back to the default course label.
        val courseName = chooseCourseName(
            aiCourseName = noteJson.optString("course_name"),
            fallbackCourseName = fallbackCourseName,
            inferredCourseName = inferCourseName(pageTitle)
        ).ifBlank { "未分類" }
        // Array fields are kept as JSON text, with "[]" when the AI output lacks the key or holds
        // a non-array there. A blank noteType is derived from videoCount, so 3 videos gives
        // multi_video_combined.
        val note = StudyNote(
            id,
            courseName,
            noteJson.optString("title").ifBlank { pageTitle.ifBlank { "授業ノート" } },
            pageTitle,
            hashUrl(pageUrl),
            now,
            now,
            noteJson.optString("short_summary"),
            noteJson.optJSONArray("assignments")?.toString() ?: "[]",
            noteJson.optJSONArray("detailed_summary")?.toString() ?: "[]",
            noteJson.optJSONArray("sections")?.toString() ?: "[]",
            noteJson.optJSONArray("key_terms")?.toString() ?: "[]",
            noteJson.optJSONArray("quiz_candidates")?.toString() ?: "[]",
            noteJson.optJSONArray("report_points")?.toString() ?: "[]",
            noteJson.optJSONArray("review_checklist")?.toString() ?: "[]",
            noteJson.optJSONArray("unclear_points")?.toString() ?: "[]",
            noteJson.optString("transcript"),
            initialMemo,
            "",
            false,
            noteType.ifBlank { if (videoCount > 1) "multi_video_combined" else "single_video" },
            videoCount,
            audioDeleted
        )
        // The note is built before the lock so hashing and JSON work do not hold it. The lookup,
        // the deletion check and the write then happen together under the lock.
        synchronized(noteLock) {
            val existing = stableId?.let { requested -> loadNotesStrict().firstOrNull { it.id == requested } }
            if (existing != null) return existing
            // A stableId that has a deletion record throws instead of recreating a note the user
            // deleted.
            if (stableId != null && loadDeletedNoteTombstones().containsKey(stableId)) {
                error("この処理で保存したノートは削除されています。自動で作り直さず、保存済み要約を保持しています。")
            }
            upsert(note)
            return note
        }
    }

/**** レポート下書きを保存先ノートへ書き込み、新しい版の更新時刻を返す ****/
    internal fun saveReportDraft(draft: MemoReportDraft, expectedRevision: Long?): Long = synchronized(noteLock) {
        // requireNotNull throws IllegalArgumentException when the draft has no target note id.
        val noteId = requireNotNull(draft.savedNoteId)
        val notes = loadNotesStrict()
        val existing = notes.firstOrNull { it.id == noteId }
        // This runs before the unchanged-content shortcut, so a deleted target always throws.
        if (loadDeletedNoteTombstones().containsKey(noteId)) error("保存先のノートは削除されています。本文をコピーして保存してください。")
        // 同じ内容が既に保存済みなら書き込まずにその版を返す。
        if (existing != null && existing.noteType == "memo_report" && existing.shortSummary == draft.body &&
            existing.userMemo == draft.input.memo && existing.lessonTitle == draft.title.ifBlank { "レポート下書き" } &&
            existing.courseName == draft.courseName.ifBlank { "未分類" }) return existing.updatedAt
        // A null expectedRevision means the caller expects to create the note, so any existing
        // note is a conflict. Otherwise the stored updatedAt must match exactly: expected 1000
        // with 1005 stored throws. Because the unchanged-content check runs first, an identical
        // draft returns the stored version even when expectedRevision is stale.
        val conflict = if (expectedRevision == null) existing != null else existing == null || existing.updatedAt != expectedRevision
        if (conflict) error("保存先が別の画面や端末で変更されています。上書きせず本文を保持しました。本文をコピーして確認してください。")
        // The new revision is always above the old one, even if the clock went back: old 1000 with
        // the clock at 900 gives 1001.
        val revision = maxOf(System.currentTimeMillis(), (existing?.updatedAt ?: 0L) + 1L)
        val updated = existing?.copy(courseName = draft.courseName.ifBlank { "未分類" }, lessonTitle = draft.title.ifBlank { "レポート下書き" }, shortSummary = draft.body, userMemo = draft.input.memo, updatedAt = revision) ?: StudyNote(
            noteId, draft.courseName.ifBlank { "未分類" }, draft.title.ifBlank { "レポート下書き" }, "下書きからレポート", "", revision, revision,
            draft.body, "[]", "[]", "[]", "[]", "[]", "[]", "[]", "[]", "", draft.input.memo, "", false, "memo_report",
            0, true
        )
        // The rewritten note is moved to the end of the list, not replaced in place.
        saveAll(notes.filterNot { it.id == noteId } + updated)
        requestCrossDeviceSync()
        revision
    }

/**** ノートのメモを保存する ****/
    fun updateMemo(id: String, memo: String) = editNote(id) { it.copy(userMemo = memo) }

/**** 報告資料用のまとめをノートに保存する ****/
    fun updateReportMaterialPack(id: String, text: String) = editNote(id) { it.copy(reportMaterialPack = text) }

/**** ノートの確認済み状態を保存する ****/
    fun updateReviewed(id: String, reviewed: Boolean) = editNote(id) { it.copy(isReviewed = reviewed) }

/**** ノートのタイトルを保存する（空なら既定名にする） ****/
    fun updateLessonTitle(id: String, title: String) = editNote(id) { it.copy(lessonTitle = title.trim().ifBlank { "授業ノート" }) }

/**
 * Shared by the note setters. The change runs on the note as stored now, and updatedAt is then
 * forced forward as in saveReportDraft, overriding any updatedAt the lambda sets. A missing id
 * throws, including after deletion.
 */
private fun editNote(id: String, change: (StudyNote) -> StudyNote) = synchronized(noteLock) {
    val notes = loadNotesStrict()
    val current = notes.firstOrNull { it.id == id } ?: error("ノートが見つかりません。削除された可能性があります。")
    val updated = change(current).copy(updatedAt = maxOf(System.currentTimeMillis(), current.updatedAt + 1L))
    saveAll(notes.map { if (it.id == id) updated else it })
    requestCrossDeviceSync()
}

/**** 授業単位のまとめ一覧を同期用JSONオブジェクトにまとめる ****/
    @Throws(JSONException::class)
    fun collectionsSyncDocument(): JSONObject = JSONObject().apply {
        // loadCollections takes noteLock itself, and synchronized is reentrant, so this also works
        // when called under the lock.
        put("collections", JSONArray().apply { loadCollections().forEach { put(it.toJson()) } })
    }

/**** 同期前と同じ状態のときだけ受信したまとめ一覧を保存する ****/
    @Throws(JSONException::class)
    internal fun applyCollectionsSyncDocument(document: JSONObject, before: String, changed: Boolean): Boolean = synchronized(noteLock) {
        // Decoding first means a malformed document throws before anything is compared or written.
        val decoded = decodeStudyCollections(document.getJSONArray("collections").toString())
        // 通信中にまとめ一覧が変わっていた場合は、古い同期結果で上書きしない。
        if (changed || collectionsSyncDocument().toString() != before) return@synchronized false
        saveCollections(decoded)
        true
    }

/**** ノートの科目名を保存する ****/
    fun updateCourseName(id: String, courseName: String) = editNote(id) { it.copy(courseName = courseName.trim().ifBlank { "未分類" }) }

/**** ノートを削除し、まとめから参照を外して削除済み情報を保存する ****/
    fun deleteNote(id: String) = synchronized(noteLock) {
        // The note is not looked up first, so an unknown id still gets a deletion record.
        val notes = loadNotesStrict()
        val tombstones = JSONObject(storage.getString(KEY_DELETED_NOTES_JSON, "{}").orEmpty())
        // The id is removed from each collection, and a collection left empty is dropped: [x] with
        // x deleted disappears, while [x, y] becomes [y].
        val collections = JSONArray(storage.getString(KEY_COLLECTIONS_JSON, "[]").orEmpty())
            .let { array -> (0 until array.length()).map { array.getJSONObject(it).toStudyNoteCollection() } }
            .map { it.copy(noteIds = it.noteIds.filterNot { noteId -> noteId == id }) }
            .filter { it.noteIds.isNotEmpty() }
        tombstones.put(id, System.currentTimeMillis())
        // Notes, collections and deletion records go into one edit with a single commit.
        val written = storage.edit()
            .putString(KEY_NOTES_JSON, JSONArray().apply { notes.filterNot { it.id == id }.forEach { put(it.toJson()) } }.toString())
            .putString(KEY_COLLECTIONS_JSON, JSONArray().apply { collections.forEach { put(it.toJson()) } }.toString())
            .putString(KEY_DELETED_NOTES_JSON, tombstones.toString())
            .commit()
        if (!written) error("削除結果を保存できませんでした。")
        requestCrossDeviceSync()
    }

/**** 複数ノートをまとめとして保存して返す ****/
    fun saveCollection(courseName: String, title: String, noteIds: List<String>): StudyNoteCollection {
        val now = System.currentTimeMillis()
        // Duplicate ids are removed while the first order is kept: [a, b, a] becomes [a, b].
        return StudyNoteCollection(
            UUID.randomUUID().toString(),
            courseName.ifBlank { "未分類" },
            title.ifBlank { "授業まとめ" },
            noteIds.distinct(),
            now,
            now,
            "",
            "[]",
            "",
            false
        ).also(::upsertCollection)
    }

/**** まとめの文章欄を最新の一覧に適用し、保存できたときだけ書き込む ****/
    internal fun saveCollectionText(id: String, field: CollectionTextField, base: String, text: String): CollectionTextSaveResult = synchronized(noteLock) {
        // applyCollectionText decides the outcome, and only a Saved result is written and synced.
        val collections = loadCollections()
        val result = applyCollectionText(collections.firstOrNull { it.id == id }, field, base, text, System.currentTimeMillis())
        if (result is CollectionTextSaveResult.Saved) { saveCollections(collections.map { if (it.id == id) result.collection else it }); requestCrossDeviceSync() }
        result
    }

/**** まとめに含めるノートIDの並び順を更新する ****/
    fun updateCollectionOrder(id: String, noteIds: List<String>) = editCollection(id) { it.copy(noteIds = noteIds.distinct()) }

/**** まとめのタイトルを更新する ****/
    fun updateCollectionTitle(id: String, title: String) = editCollection(id) { it.copy(title = title.trim().ifBlank { "授業まとめ" }) }

/**** まとめのメモを更新する ****/
    fun updateCollectionMemo(id: String, memo: String) = editCollection(id) { it.copy(userMemo = memo) }

/**** まとめの確認済み状態を保存する ****/
    fun updateCollectionReviewed(id: String, reviewed: Boolean) = editCollection(id) { it.copy(isReviewed = reviewed) }

/**** まとめ内の報告資料用まとめを保存する ****/
    fun updateCollectionReportMaterialPack(id: String, text: String) = editCollection(id) { it.copy(reportMaterialPack = text) }

/**** まとめ1件を削除する ****/
    fun deleteCollection(id: String) = synchronized(noteLock) { saveCollections(loadCollections().filterNot { it.id == id }); requestCrossDeviceSync() }

/**
 * Works like editNote for collections. A missing id throws, and updatedAt is forced forward past
 * the stored value.
 */
private fun editCollection(id: String, change: (StudyNoteCollection) -> StudyNoteCollection) = synchronized(noteLock) {
    val collections = loadCollections()
    val current = collections.firstOrNull { it.id == id } ?: error("授業まとめが削除されています。")
    val updated = change(current).copy(updatedAt = maxOf(System.currentTimeMillis(), current.updatedAt + 1L))
    saveCollections(collections.map { if (it.id == id) updated else it })
    requestCrossDeviceSync()
}

/**
 * The list is re-sorted by createdAt, newest first. sortedByDescending is stable, so ties keep
 * their order.
 */
private fun upsert(note: StudyNote) = synchronized(noteLock) {
    saveAll((loadNotesStrict().filterNot { it.id == note.id } + note).sortedByDescending { it.createdAt })
    requestCrossDeviceSync()
}

/**
 * Writes only the notes key. Callers hold noteLock and have loaded the list they pass in.
 */
private fun saveAll(notes: List<StudyNote>) {
    val written = storage.edit()
        .putString(KEY_NOTES_JSON, JSONArray().apply { notes.forEach { put(it.toJson()) } }.toString())
        .commit()
    if (!written) error("学習ノートを保存できませんでした。")
}

private fun upsertCollection(collection: StudyNoteCollection) = synchronized(noteLock) {
    saveCollections((loadCollections().filterNot { it.id == collection.id } + collection).sortedByDescending { it.createdAt })
    requestCrossDeviceSync()
}

private fun saveCollections(collections: List<StudyNoteCollection>) {
    // check throws IllegalStateException when the commit returns false.
    check(storage.edit().putString(KEY_COLLECTIONS_JSON, JSONArray().apply { collections.forEach { put(it.toJson()) } }.toString()).commit())
}

/**** 旧バックアップのノートとまとめを既存データへ統合する ****/
    @Throws(JSONException::class)
    fun mergeLegacyBackup(remote: JSONObject) = synchronized(noteLock) {
        // Local notes come first, which decides ties in the newest-wins step below.
        val notes = decodeStudyNotes(storage.getString(KEY_NOTES_JSON, null)) + decodeStudyNotes(remote.legacyValue(KEY_NOTES_JSON))
        val collections = loadCollections() + decodeStudyCollections(remote.legacyValue(KEY_COLLECTIONS_JSON))
        val tombstones = JSONObject(storage.getString(KEY_DELETED_NOTES_JSON, "{}").orEmpty())
        // A missing legacy key gives an empty object. Each remote time is merged by keeping the
        // later value.
        val remoteTombstones = JSONObject(remote.legacyValue(KEY_DELETED_NOTES_JSON) ?: "{}")
        remoteTombstones.keys().forEach { id ->
            tombstones.put(id, maxOf(tombstones.optLong(id), remoteTombstones.getLong(id)))
        }
        check(storage.edit()
            .putString(KEY_NOTES_JSON, JSONArray().apply {
                // Per id the highest updatedAt wins, and on a tie the earlier, local copy stays. A
                // note is then dropped unless it was updated after its deletion time: deleted at
                // 2000, updatedAt 1999 is dropped and 2001 is kept. With no record, optLong gives
                // 0.
                notes.groupBy { it.id }
                    .map { (_, versions) -> versions.reduce { first, second -> if (first.updatedAt >= second.updatedAt) first else second } }
                    .filter { tombstones.optLong(it.id) < it.updatedAt }
                    .forEach { put(it.toJson()) }
            }.toString())
            .putString(KEY_COLLECTIONS_JSON, JSONArray().apply {
                // Collections use the same newest-wins rule but are not filtered by deletion
                // records.
                collections.groupBy { it.id }
                    .map { (_, versions) -> versions.reduce { first, second -> if (first.updatedAt >= second.updatedAt) first else second } }
                    .forEach { put(it.toJson()) }
            }.toString())
            .putString(KEY_DELETED_NOTES_JSON, tombstones.toString())
            .commit())
    }

    /**
     * Legacy backups wrap each key as an object with a "value" string. An absent key gives null,
     * and an object without "value" throws JSONException.
     */
    private fun JSONObject.legacyValue(key: String): String? = optJSONObject(key)?.getString("value")

    private fun requestCrossDeviceSync() {
        AppBackupManager.requestCloudSync(appContext)
    }

/**** ページURLをSHA-256の16進文字列へ変換する ****/
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun hashUrl(url: String): String =
        if (url.isBlank()) "" else MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }

/**** ページタイトルから大学名などの共通ノイズを取り除き科目名候補を作る ****/
    private fun inferCourseName(pageTitle: String): String =
        pageTitle.substringBefore("|").substringBefore(" - ")
            .replace("Home", "")
            .replace("【和歌山大学】Moodle2026", "")
            .trim()

/**** AI候補・画面タイトル・ユーザー指定名から保存する科目名を選ぶ ****/
    private fun chooseCourseName(aiCourseName: String, fallbackCourseName: String, inferredCourseName: String): String {
        // The order gives priority: the user-supplied name, then the AI name, then the
        // title-derived name.
        val candidates = listOf(
            fallbackCourseName.trim(),
            aiCourseName.trim(),
            inferredCourseName.trim()
        ).filter { it.isNotBlank() }
        // When every candidate is blank, the empty result makes the caller use its default label.
        if (candidates.isEmpty()) return ""
        val preferred = candidates.first()
        val normalizedPreferred = normalizeCourseNameForChoice(preferred)
        val normalizedAi = normalizeCourseNameForChoice(aiCourseName)
        // A preferred name that strictly contains the AI name is kept as the more detailed one:
        // "統計学入門 A" against "統計学" keeps the first.
        if (normalizedPreferred.isNotBlank() && normalizedAi.isNotBlank() && normalizedPreferred.length > normalizedAi.length && normalizedPreferred.contains(normalizedAi)) {
            return preferred
        }
        // When the fallback is blank the preferred name is the AI name itself, so this returns the
        // AI name unchanged.
        if (normalizedPreferred.isNotBlank() && normalizedAi.isNotBlank() && normalizedPreferred == normalizedAi) {
            return preferred
        }
        // 正規化後に最も長い（より詳しい）科目名候補を選ぶ。同じ長さなら先の候補を残す。
        return candidates.reduce { best, candidate ->
            if (normalizeCourseNameForChoice(candidate).length > normalizeCourseNameForChoice(best).length) candidate else best
        }
    }

    /**
     * Used only for comparison, never stored. It strips the title marker and "Home", removes all
     * whitespace, lowercases, and rewrites a leading "ds" when "誘い" occurs.
     */
    private fun normalizeCourseNameForChoice(value: String): String =
        value.replace("【和歌山大学】Moodle2026", "")
            .replace("Home", "")
            .replace(Regex("\\s+"), "")
            .lowercase(Locale.JAPAN)
            .trim()
            .let { if (it.startsWith("ds") && it.contains("誘い")) it.replaceFirst("ds", "データサイエンスへの") else it }

    companion object {
        /**
         * KEY_DELETED_NOTES_JSON holds a JSON object that maps a note id to its deletion time in
         * milliseconds, not a plain id list.
         */
        private const val KEY_NOTES_JSON = "notes_json"
        private const val KEY_COLLECTIONS_JSON = "collections_json"
        private const val KEY_DELETED_NOTES_JSON = "deleted_note_ids_json"

        // DB層と共有するロック。
        internal val noteLock: Any = StudyNoteDatabase.lock
    }

}
