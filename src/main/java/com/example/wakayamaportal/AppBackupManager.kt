/*
 * Creates, restores and synchronises whole-app backups that bundle a fixed list of preference
 * files, the study note database document and optional device documents into one JSON envelope.
 * Local copies are written to an internal backups folder, which keeps at most 14, and can be
 * exported to Downloads or read back from a chosen URI. Cloud sync takes one of two paths. A
 * signed-in account goes through IncrementalSyncManager. A stored PIN hash instead fetches the
 * latest remote backup, merges tasks and study notes, then uploads with a base revision and
 * retries on a 409 conflict. All requests go through callBackupFunction, and the timestamps, last
 * revision and device id are kept in the backup-state preference file.
 */
package com.example.wakayamaportal

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.edit
import com.example.wakayamaportal.account.SupabaseAccountService
import com.example.wakayamaportal.hub.HubLocalStore
import com.example.wakayamaportal.hub.HubTaskSyncCoordinator
import com.example.wakayamaportal.hub.TransitSettingsRevision
import com.example.wakayamaportal.storage.FeatureDeviceBackup
import com.example.wakayamaportal.study.StudyNoteDatabase
import com.example.wakayamaportal.study.StudyNoteStore
import com.example.wakayamaportal.sync.CloudSyncMode
import com.example.wakayamaportal.sync.IncrementalSyncManager
import com.example.wakayamaportal.sync.IncrementalSyncWorker
import com.example.wakayamaportal.transit.AndroidRoutePlanRepository
import com.example.wakayamaportal.transit.NankaiStationMaster
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Has no mutable fields of its own. Everything that persists lives in SharedPreferences, so
 * concurrent entry points coordinate only through syncSharedData's locks.
 */
object AppBackupManager {
    private const val UserProfilePrefsName = "wakayama_user_profile"
    /**
     * This file holds the two auto-backup timestamps, the last cloud revision and the device id.
     * It is not in BackupPreferenceNames, so no restore overwrites it.
     */
    private const val BackupPrefsName = "wakayama_backup_state"
    private const val KeyLastAutoBackupAt = "last_auto_backup_at"
    private const val KeyLastCloudBackupAt = "last_cloud_backup_at"
    private const val KeyLastCloudRevision = "last_cloud_revision"
    private const val KeyCloudDeviceId = "cloud_device_id"
    /**
     * Student id and backup key hash are stored in the user profile file. That file is itself
     * backed up and cleared on restore.
     */
    private const val KeyStudentId = "student_id"
    private const val KeyBackupKeyHash = "backup_key_hash"
    /**
     * Works out to 86,400,000 ms, the gap both daily entry points require since their own last-run
     * timestamp.
     */
    private const val AutoBackupIntervalMillis = 24L * 60L * 60L * 1000L
    /**
     * With three attempts the retry loop waits 100 ms, then 200 ms, and the third conflict is
     * rethrown.
     */
    private const val MaxCloudSyncAttempts = 3
    /**
     * Always written as the envelope "version". It is written as backupKeyVersion only for account
     * identities; PIN and local backups record 2.
     */
    private const val BackupVersion = 3
    /**
     * Sets which preference files a full backup contains and a full restore replaces. The study
     * notes entry is read from and written to StudyNoteDatabase, not to a preference file.
     */
    private val BackupPreferenceNames = listOf(
        UserProfilePrefsName,
        "wakayama_task_hub",
        "wakayama_study_notes",
        "wakayama_tt",
        "wakayama_timetable_cache",
        "wakayama_timetable_cache",
        "wakayama_hub_ui",
        "wakayama_transit_settings",
        "bulletin_local_state",
        "wakayama_ai_access",
        "wakayama_ai_access_device",
        "wakayama_task_notifications",
        "wakayama_shared_onboarding",
        "wakayama_news",
        "wakayama_weather_cache"
    )
    // SimpleDateFormat is not thread-safe and backups are named and labelled from workers and the UI
    // alike, so each use gets its own formatter.
    private val FileDateFormatter get() = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.JAPAN).apply {
        timeZone = TimeZone.getTimeZone("Asia/Tokyo")
    }
    /**
     * Used for the user-facing labels, in Tokyo time at minute precision.
     */
    private val DateFormatter get() = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN).apply {
        timeZone = TimeZone.getTimeZone("Asia/Tokyo")
    }
    /**
     * parseIsoInstant tries these in order and returns the first that parses. They cover
     * timestamps with and without milliseconds, each with both offset styles.
     */
    private val IsoDateFormatPatterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSX",
        "yyyy-MM-dd'T'HH:mm:ssX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX"
    )
    /**
     * Only these three files travel as "android."-prefixed sections through the incremental sync
     * hooks. Any other section name is ignored on apply.
     */
    private val IncrementalPreferenceNames = setOf(
        "wakayama_tt",
        "wakayama_hub_ui",
        "wakayama_transit_settings"
    )
    /**
     * Matches exactly 64 lowercase hex characters, the form both hash helpers produce. A stored
     * value of any other shape is treated as no identity.
     */
    private val HashPattern = Regex("^[0-9a-f]{64}$")

    /**
     * Returns false without writing when under 24 hours have passed. For example, a stored 1,000
     * and now 86,400,999 give 86,399,999, which is below the interval. A missing key reads as 0,
     * so the first call writes.
     */
    fun createDailyBackup(context: Context): Boolean {
        val prefs = context.getSharedPreferences(BackupPrefsName, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (now - prefs.getLong(KeyLastAutoBackupAt, 0L) < AutoBackupIntervalMillis) return false

        writeInternalBackup(context)
        // The timestamp is stored only after the write returns, so a throwing write is retried on
        // the next call.
        prefs.edit { putLong(KeyLastAutoBackupAt, now) }
        return true
    }

    /**
     * Same gate as the local daily backup, but also skipped unless automatic cloud sync is
     * enabled. Any exception from syncSharedData leaves the timestamp unchanged.
     */
    fun uploadDailyCloudBackup(context: Context): Boolean {
        if (!CloudSyncMode.automaticEnabled) return false
        val prefs = context.getSharedPreferences(BackupPrefsName, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (now - prefs.getLong(KeyLastCloudBackupAt, 0L) < AutoBackupIntervalMillis) return false
        syncSharedData(context)
        prefs.edit { putLong(KeyLastCloudBackupAt, now) }
        return true
    }

    /**
     * Manual upload: it bypasses both the automatic-mode switch and the 24-hour gate, and returns
     * the status text from syncSharedData.
     */
    fun uploadCloudBackup(context: Context): String {
        return syncSharedData(context)
    }

    fun requestCloudSync(context: Context) {
        if (!CloudSyncMode.automaticEnabled) return
        IncrementalSyncWorker.schedule(context.applicationContext)
    }

    /**
     * Returns true only when it actually ran a sync. A signed-in account asks
     * IncrementalSyncManager inside the task snapshot lock. Otherwise it compares the server's
     * saved_at from a metadata request with the last revision stored locally.
     */
    fun syncIfRemoteChanged(context: Context): Boolean {
        if (!CloudSyncMode.automaticEnabled) return false
        // A failure while reading the session counts as signed out rather than propagating.
        val accountSignedIn = runCatching { SupabaseAccountService(context).currentSession() != null }.getOrDefault(false)
        if (accountSignedIn) return HubTaskSyncCoordinator.withTaskSnapshotLock {
            if (!IncrementalSyncManager.remoteChanged(context)) return@withTaskSnapshotLock false
            IncrementalSyncManager.sync(context)
            true
        }
        // With neither a session nor a valid stored PIN hash, it returns false without any network
        // call.
        val identity = resolveCloudIdentity(context) ?: return false
        val body = JSONObject().apply {
            put("mode", "backup_metadata")
            // The hash is sent only for PIN identities; account requests are identified by the
            // bearer token.
            if (!identity.account) put("student_id_hash", identity.identityHash)
        }
        val remoteRevision = callBackupFunction(
            context,
            body,
            identity.bearerToken,
            identity.account
        ).optString("saved_at")
        val localRevision = context.getSharedPreferences(BackupPrefsName, Context.MODE_PRIVATE)
            .getString(KeyLastCloudRevision, "")
        // A blank remote revision means no backup to pull. An equal revision means this device
        // already holds it.
        if (remoteRevision.isNullOrBlank() || remoteRevision == localRevision) return false
        syncSharedData(context)
        return true
    }

    /**
     * Callers in this process are serialised on the object's monitor, and HubTaskSyncCoordinator's
     * task snapshot lock is then held for the whole merge and upload. The locks are always taken
     * in that order here.
     */
    @Synchronized
    fun syncSharedData(context: Context): String {
        return HubTaskSyncCoordinator.withTaskSnapshotLock {
            syncSharedDataLocked(context)
        }
    }

    /**
     * A signed-in account always takes the incremental path and never touches the legacy
     * full-document flow below.
     */
    private fun syncSharedDataLocked(context: Context): String {
        val accountSignedIn = runCatching {
            SupabaseAccountService(context).currentSession() != null
        }.getOrDefault(false)
        if (accountSignedIn) {
            val result = IncrementalSyncManager.sync(context)
            // For example, revision 12 with 3 deferred operations produces a message saying 3
            // items are held on the device because of the capacity limit.
            return if (result.deferredOperations > 0) {
                "差分同期 revision ${result.revision} / 容量上限のため${result.deferredOperations}件保留。データは端末に保持しています。"
            } else {
                "差分同期 revision ${result.revision}"
            }
        }
        // Thrown when there is no session and no stored PIN hash, so the legacy flow is reachable
        // only for devices that already hold one.
        val identity = resolveCloudIdentity(context)
            ?: error("端末間同期を使うには、WaDailyアカウントへログインしてください。旧方式から移行する場合だけ復元PINを使用できます。")

        // Retry on a 409 conflict with a growing pause.
        repeat(MaxCloudSyncAttempts) { attempt ->
            try {
                return syncSharedDataOnce(context, identity)
            } catch (e: CloudBackupCallException) {
                // A non-409 error fails immediately. A 409 on the last attempt is rethrown to the
                // caller.
                if (e.code != 409 || attempt == MaxCloudSyncAttempts - 1) throw e
                // Each retry calls syncSharedDataOnce again, which refetches and re-merges the
                // newest remote backup before uploading.
                Thread.sleep(100L * (attempt + 1))
            }
        }
        error("端末間同期に失敗しました。")
    }

    /**
     * Pulls the latest remote backup, merges its tasks and study notes into local storage, then
     * uploads the merged local state. The remote saved_at is sent as the base revision for that
     * upload.
     */
    private fun syncSharedDataOnce(context: Context, identity: CloudIdentity): String {
        val remoteResponse = try {
            callBackupFunction(
                context = context,
                body = JSONObject().apply {
                    put("mode", "restore_backup")
                    if (!identity.account) put("student_id_hash", identity.identityHash)
                    put("generation", "latest")
                    put("device_id", cloudDeviceId(context))
                },
                bearerOverride = identity.bearerToken,
                requireAccount = identity.account
            )
        } catch (e: CloudBackupCallException) {
            // A 404 means the identity has no remote backup yet. The upload then proceeds with no
            // base backup and an empty base revision.
            if (e.code == 404) null else throw e
        }
        val remoteBackup = remoteResponse?.optJSONObject("backup")
        remoteBackup?.let { mergeSharedData(context, it) }
        // Stays empty when there was no remote response or it carried no saved_at.
        val baseSavedAt = remoteResponse?.optString("saved_at").orEmpty()
        return uploadCurrentBackup(context, identity, baseSavedAt, remoteBackup)
    }

    /**
     * Builds the envelope without device documents and passes it, together with the base backup,
     * to mergeBackupEnvelope. It uploads the result, then keeps the same JSON as a local backup
     * and records the returned revision.
     */
    private fun uploadCurrentBackup(
        context: Context,
        identity: CloudIdentity,
        baseSavedAt: String = "",
        baseBackup: JSONObject? = null
    ): String {
        val now = System.currentTimeMillis()
        val backup = mergeBackupEnvelope(
            baseBackup,
            buildBackupJson(
                context,
                identityHashOverride = identity.identityHash,
                backupKeyVersion = if (identity.account) BackupVersion else 2,
                includeDeviceDocuments = false
            )
        )
        val body = JSONObject().apply {
            put("mode", "upload_backup")
            if (!identity.account) put("student_id_hash", identity.identityHash)
            put("device_id", cloudDeviceId(context))
            put("app_version", "android-11.25")
            put("base_saved_at", baseSavedAt)
            put("backup", backup)
        }
        val response = callBackupFunction(context, body, identity.bearerToken, identity.account)
        // A missing "ok" counts as failure. The server's user_message is shown when present.
        if (!response.optBoolean("ok", false)) {
            error(response.optString("user_message").ifBlank { "クラウドバックアップの保存に失敗しました。" })
        }
        val savedAt = response.optString("saved_at")
        // Storing cloudSavedAt in the local copy lets latestBackupLabel show the cloud time
        // instead of the file time.
        if (savedAt.isNotBlank()) backup.put("cloudSavedAt", savedAt)
        writeInternalBackup(context, backup)
        context.getSharedPreferences(BackupPrefsName, Context.MODE_PRIVATE).edit {
            putLong(KeyLastCloudBackupAt, now)
            // The revision is stored only when the server returned one. This is the value
            // syncIfRemoteChanged compares against.
            if (savedAt.isNotBlank()) putString(KeyLastCloudRevision, savedAt)
        }
        return formatBackupSavedAt(savedAt).ifBlank { "保存済み" }
    }

    /**
     * Merges only the task list and study notes from a remote backup; other remote preferences are
     * not applied here. Tasks are matched by their "key". The local object is kept as the base and
     * only status, statusUpdatedAt and isNew are overwritten. Example: local NEW at 100 and remote
     * DONE at 200 give DONE, 200 and isNew false.
     */
    private fun mergeSharedData(context: Context, remoteBackup: JSONObject) {
        val remotePrefs = remoteBackup.optJSONObject("preferences") ?: return
        val taskPrefs = context.getSharedPreferences("wakayama_task_hub", Context.MODE_PRIVATE)
        val localTasks = parseObjectArray(taskPrefs.getString("task_hub_tasks_json", null))
            .mapNotNull { task -> task.optString("key").takeIf { it.isNotBlank() }?.let { it to task } }
            .toMap()
        val remoteTasks = parseObjectArray(
            remotePrefs.typedPreferenceString(
                "wakayama_task_hub",
                "task_hub_tasks_json"
            )
        ).mapNotNull { task -> task.optString("key").takeIf { it.isNotBlank() }?.let { it to task } }
            .toMap()
        // Remote keys come first, then keys present only locally. Tasks without a key on either
        // side are not carried into the rewritten list.
        val mergedTasks = (remoteTasks.keys + localTasks.keys)
            .mapNotNull { key ->
                val local = localTasks[key]
                val remote = remoteTasks[key]
                // When both sides have a task, local fields win apart from the merged status
                // fields.
                val merged = local ?: remote ?: return@mapNotNull null
                // A missing statusUpdatedAt reads as 0. On a 0/0 tie, DONE on either side still
                // wins.
                val localUpdatedAt = local?.optLong("statusUpdatedAt") ?: 0L
                val remoteUpdatedAt = remote?.optLong("statusUpdatedAt") ?: 0L
                // The newer status wins; on a tie, DONE on either side wins.
                val status = when {
                    localUpdatedAt > remoteUpdatedAt -> local?.optString("status")
                    remoteUpdatedAt > localUpdatedAt -> remote?.optString("status")
                    local?.optString("status") == "DONE" ||
                        remote?.optString("status") == "DONE" -> "DONE"
                    else -> local?.optString("status") ?: remote?.optString("status")
                }.orEmpty().ifBlank { "NEW" }
                merged.apply {
                    put("status", status)
                    put("statusUpdatedAt", maxOf(localUpdatedAt, remoteUpdatedAt))
                    if (status == "DONE") put("isNew", false)
                }
            }
        taskPrefs.edit {
            putString("task_hub_tasks_json", JSONArray().apply {
                mergedTasks.forEach { put(it) }
            }.toString())
        }
        // Runs after the task list is rewritten so the DONE fingerprints reflect the merged
        // statuses.
        HubLocalStore(context).seedDoneTaskFingerprintsFromCurrentTasks()
        // The study notes entry holds the database document produced by buildBackupJson, not typed
        // preference entries, and is handed to StudyNoteStore as is.
        remotePrefs.optJSONObject("wakayama_study_notes")?.let {
            StudyNoteStore(context).mergeLegacyBackup(it)
        }
    }

    /**
     * A null or malformed string gives an empty list. Array elements that are not objects are
     * skipped.
     */
    private fun parseObjectArray(raw: String?): List<JSONObject> {
        val array = runCatching { JSONArray(raw.orEmpty()) }.getOrDefault(JSONArray())
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    /**
     * Reads the typed layout written by toBackupJson, {prefName: {key: {type, value}}}. It is null
     * when the file or key entry is missing.
     */
    private fun JSONObject.typedPreferenceString(prefName: String, key: String): String? =
        optJSONObject(prefName)?.optJSONObject(key)?.optString("value")

    /**
     * Restores the latest cloud backup for a student id and PIN using the anon key as bearer. It
     * replaces local data, then stores the normalised id and hash so later syncs use this PIN
     * identity.
     */
    fun restoreCloudBackupForStudentId(
        context: Context,
        studentId: String,
        pin: String
    ): String {
        val identityHash = createCloudBackupKeyHash(studentId, pin)
        // The hash is empty when the id has no letters or digits or the PIN has no digits.
        check(identityHash.isNotBlank()) { "学籍番号と復元PINを入力してください。" }
        val response = callBackupFunction(
            context = context,
            body = JSONObject().apply {
                put("mode", "restore_backup")
                put("student_id_hash", identityHash)
                put("generation", "latest")
                put("device_id", cloudDeviceId(context))
            }
        )
        if (!response.optBoolean("ok", false)) {
            error(response.optString("user_message").ifBlank { "クラウドバックアップが見つかりません。" })
        }
        val backup = response.optJSONObject("backup") ?: error("クラウドバックアップが壊れています。")
        val savedAt = response.optString("saved_at")
        if (savedAt.isNotBlank()) backup.put("cloudSavedAt", savedAt)
        restoreFromJson(context, backup)
        // Written after restoreFromJson, which clears the user profile file when the backup has
        // it, so the entered identity survives the restore.
        context.getSharedPreferences(UserProfilePrefsName, Context.MODE_PRIVATE).edit {
            putString(KeyStudentId, normalizeStudentId(studentId))
            putString(KeyBackupKeyHash, identityHash)
        }
        if (savedAt.isNotBlank()) {
            context.getSharedPreferences(BackupPrefsName, Context.MODE_PRIVATE).edit {
                putString(KeyLastCloudRevision, savedAt)
            }
        }
        // Also keeps the restored backup as the newest internal copy, which counts toward the 14
        // kept.
        writeInternalBackup(context, backup)
        return formatBackupSavedAt(savedAt).ifBlank { "クラウドバックアップ" }
    }

    /**
     * Only reads saved_at from the latest account backup to label it; nothing local is changed. No
     * device id is sent here.
     */
    fun checkCloudBackupForAccount(context: Context): String {
        val identity = requireAccountIdentity(context)
        val response = callBackupFunction(
            context,
            JSONObject()
                .put("mode", "restore_backup")
                .put("generation", "latest"),
            identity.bearerToken,
            true
        )
        return formatBackupSavedAt(response.optString("saved_at")).ifBlank { "保存日時不明" }
    }

    /**
     * Same flow as the PIN restore but authenticated by the account token. The user profile's
     * student id and hash come only from the restored backup.
     */
    fun restoreCloudBackupForAccount(context: Context): String {
        val identity = requireAccountIdentity(context)
        val response = callBackupFunction(
            context,
            JSONObject()
                .put("mode", "restore_backup")
                .put("generation", "latest")
                .put("device_id", cloudDeviceId(context)),
            identity.bearerToken,
            true
        )
        val backup = response.optJSONObject("backup") ?: error("クラウドバックアップが壊れています。")
        val savedAt = response.optString("saved_at")
        if (savedAt.isNotBlank()) backup.put("cloudSavedAt", savedAt)
        restoreFromJson(context, backup)
        context.getSharedPreferences(BackupPrefsName, Context.MODE_PRIVATE).edit {
            if (savedAt.isNotBlank()) putString(KeyLastCloudRevision, savedAt)
        }
        writeInternalBackup(context, backup)
        return formatBackupSavedAt(savedAt).ifBlank { "クラウドバックアップ" }
    }

    /**
     * Looks up the PIN identity's latest backup without restoring it. It reports the saved time or
     * a fixed unknown-time label.
     */
    fun checkCloudBackupForStudentId(
        context: Context,
        studentId: String,
        pin: String
    ): String {
        val identityHash = createCloudBackupKeyHash(studentId, pin)
        check(identityHash.isNotBlank()) { "学籍番号と復元PINを入力してください。" }
        val response = callBackupFunction(
            context = context,
            body = JSONObject().apply {
                put("mode", "restore_backup")
                put("student_id_hash", identityHash)
                put("generation", "latest")
                put("device_id", cloudDeviceId(context))
            }
        )
        if (!response.optBoolean("ok", false)) {
            error(response.optString("user_message").ifBlank { "復元データは見つかりませんでした。" })
        }
        return formatBackupSavedAt(response.optString("saved_at")).ifBlank { "保存日時不明" }
    }

    /**
     * The same file name is used for the internal copy and the exported one. Before Android Q the
     * file is written straight into the public Downloads folder; from Q on it is inserted through
     * MediaStore.
     */
    fun exportBackupToDownloads(context: Context): String {
        val backup = buildBackupJson(context)
        val name = backupFileName(context)
        writeInternalBackup(context, backup, name)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            File(dir, name).writeText(backup.toString(2), Charsets.UTF_8)
            return name
        }

        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/json")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // IS_PENDING set to 1 hides the entry from other apps until it is cleared after the
            // write.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: error("バックアップファイルを作成できませんでした。")
        resolver.openOutputStream(uri)?.use { it.write(backup.toString(2).toByteArray(Charsets.UTF_8)) }
            ?: error("バックアップを書き込めませんでした。")
        values.clear()
        // Clearing the pending flag publishes the finished file.
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        return name
    }

    /**
     * Picks the internal backup file with the newest modification time, whatever identity it
     * belongs to.
     */
    fun restoreLatestBackup(context: Context): String {
        val file = backupDir(context).listFiles { f -> f.isFile && f.extension.equals("json", true) }
            ?.maxByOrNull { it.lastModified() }
            ?: error("復元できるバックアップがありません。")
        restoreFromJson(context, JSONObject(file.readText(Charsets.UTF_8)))
        return file.name
    }

    /**
     * Considers only internal backups whose studentIdHash equals the hash of the given id and PIN.
     * Files that fail to parse are skipped, and the newest match by modification time wins.
     */
    fun restoreLatestBackupForStudentId(
        context: Context,
        studentId: String,
        pin: String
    ): String {
        val identityHash = createCloudBackupKeyHash(studentId, pin)
        check(identityHash.isNotBlank()) { "学籍番号と復元PINを入力してください。" }
        val backup = backupDir(context).listFiles { f -> f.isFile && f.extension.equals("json", true) }
            .orEmpty()
            .mapNotNull { file ->
                val json = runCatching { JSONObject(file.readText(Charsets.UTF_8)) }.getOrNull()
                    ?: return@mapNotNull null
                if (json.optString("studentIdHash") == identityHash) file to json else null
            }
            .maxByOrNull { it.first.lastModified() }
            ?: error("この学籍番号と復元PINに一致するバックアップが見つかりません。")
        restoreFromJson(context, backup.second)
        return backup.first.name
    }

    /**
     * Restores first and keeps an internal copy only if restoring succeeded. Malformed JSON throws
     * before anything is written.
     */
    fun restoreBackupFromUri(context: Context, uri: Uri): String {
        val text = context.contentResolver.openInputStream(uri)?.use { input ->
            input.bufferedReader(Charsets.UTF_8).readText()
        } ?: error("バックアップを読み込めませんでした。")
        val backup = JSONObject(text)
        restoreFromJson(context, backup)
        writeInternalBackup(context, backup)
        // For a path ending "Download/x.json" this returns "x.json". With no usable segment it
        // returns a fixed fallback label.
        return uri.lastPathSegment?.substringAfterLast('/').orEmpty().ifBlank { "選択したバックアップ" }
    }

    /**
     * Labels the newest internal backup with its cloud save time, else its createdAt, else the
     * file's modification time, followed by the file name.
     */
    fun latestBackupLabel(context: Context): String {
        val latest = backupDir(context).listFiles { f -> f.isFile && f.extension.equals("json", true) }
            ?.maxByOrNull { it.lastModified() }
            ?: return "未作成"
        val cloudTime = latest.backupSavedAtLabel()
        return (cloudTime ?: DateFormatter.format(Date(latest.lastModified()))) + " / ${latest.name}"
    }

    /**
     * Example: id " ab-12 3456 7" normalises to "AB123456" after filtering, uppercasing and taking
     * eight characters, and PIN "12-34" to "1234". Both go after a fixed prefix into SHA-256.
     */
    fun createCloudBackupKeyHash(studentId: String, pin: String): String {
        val normalizedStudentId = normalizeStudentId(studentId)
        val normalizedPin = pin.filter { it in '0'..'9' }
        if (normalizedStudentId.isBlank() || normalizedPin.isBlank()) return ""
        val digest = MessageDigest.getInstance("SHA-256").digest(
            "PelbeNixCloudBackup:v2:$normalizedStudentId:$normalizedPin".toByteArray(Charsets.UTF_8)
        )
        // Each byte becomes two lowercase hex digits, even when negative, so the 32-byte digest
        // gives the 64-character form HashPattern accepts.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * The default arguments are evaluated per call, so a plain call snapshots current data under a
     * fresh timestamped name. Pruning runs after every write.
     */
    private fun writeInternalBackup(
        context: Context,
        backup: JSONObject = buildBackupJson(context),
        fileName: String = backupFileName(context)
    ): File {
        val dir = backupDir(context).also { it.mkdirs() }
        val file = File(dir, fileName)
        file.writeText(backup.toString(2), Charsets.UTF_8)
        pruneOldBackups(dir)
        return file
    }

    /**
     * Account cloud uploads pass a hash override. Local and export backups fall back to the stored
     * PIN hash, which may be empty.
     */
    private fun buildBackupJson(
        context: Context,
        identityHashOverride: String = "",
        backupKeyVersion: Int = 2,
        includeDeviceDocuments: Boolean = true
    ): JSONObject {
        val userPrefs = context.getSharedPreferences(UserProfilePrefsName, Context.MODE_PRIVATE)
        val backupKeyHash = identityHashOverride.ifBlank {
            userPrefs.getString(KeyBackupKeyHash, "").orEmpty()
        }
        return JSONObject().apply {
            put("app", "PelbeNix")
            put("version", BackupVersion)
            put("createdAt", System.currentTimeMillis())
            put("studentIdHash", backupKeyHash)
            put("backupKeyVersion", backupKeyVersion)
            // Device documents are omitted from cloud uploads and included in local and exported
            // backups.
            if (includeDeviceDocuments) {
                put("deviceDocuments", FeatureDeviceBackup.create(context))
            }
            put(
                "preferences",
                JSONObject().apply {
                    BackupPreferenceNames.forEach { name ->
                        put(name, if (name == "wakayama_study_notes") {
                            StudyNoteDatabase.get(context).backupDocument()
                        } else {
                            context.getSharedPreferences(name, Context.MODE_PRIVATE).toBackupJson()
                        })
                    }
                }.also { prefs ->
                    if (backupKeyHash.isNotBlank()) {
                        prefs.optJSONObject(UserProfilePrefsName)?.put(
                            KeyBackupKeyHash,
                            JSONObject().put("type", "string").put("value", backupKeyHash)
                        )
                    }
                }
            )
        }
    }

    /**
     * Rejects the backup before writing anything if the app tag is wrong, preferences are missing
     * or device documents fail validation. After that, each listed file present in the backup is
     * cleared and replaced, and files absent from it are left untouched.
     */
    private fun restoreFromJson(context: Context, backup: JSONObject) {
        if (backup.optString("app") !in setOf("PelbeNix", "WaDaily")) error("WaDailyのバックアップではありません。")
        val prefs = backup.optJSONObject("preferences") ?: error("バックアップ形式が壊れています。")
        backup.optJSONObject("deviceDocuments")?.let {
            FeatureDeviceBackup.validate(context, it)
        }
        prefs.optJSONObject("wakayama_study_notes")?.let {
            StudyNoteDatabase.get(context).restoreDocument(it)
        }
        BackupPreferenceNames.filterNot { it == "wakayama_study_notes" }.forEach { name ->
            val values = prefs.optJSONObject(name) ?: return@forEach
            context.getSharedPreferences(name, Context.MODE_PRIVATE).restoreFromBackupJson(values)
        }
        backup.optJSONObject("deviceDocuments")?.let {
            FeatureDeviceBackup.restore(context, it)
        }
        repairRestoredTransitSettings(context)
        HubLocalStore(context).seedDoneTaskFingerprintsFromCurrentTasks()
    }

    /**
     * Runs only for a configured transit setup. It fills missing fields with defaults and never
     * overwrites a value that is already set.
     */
    private fun repairRestoredTransitSettings(context: Context) {
        val prefs = context.getSharedPreferences("wakayama_transit_settings", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("configured", false)) return
        prefs.edit {
            val viaStations = prefs.getString("via_stations", "").orEmpty()
            // The boarding station is derived from via_stations only when it is blank and the via
            // value is a main-line station. The stored name comes from the master entry when
            // found.
            if (
                prefs.getString("boarding_nankai_station", "").isNullOrBlank() &&
                NankaiStationMaster.isMainLineStation(viaStations)
            ) {
                putString(
                    "boarding_nankai_station",
                    NankaiStationMaster.find(viaStations)?.name ?: viaStations
                )
            }
            if (prefs.getString("destination_station", "").isNullOrBlank()) {
                putString("destination_station", "和歌山大学前")
            }
            if (!prefs.contains("destination_fixed")) {
                putBoolean("destination_fixed", true)
            }
            if (prefs.getString("access_mode", "").isNullOrBlank()) {
                putString("access_mode", "nankai_direct")
            }
            if (!prefs.contains("manual_access_times")) {
                putString("manual_access_times", "[]")
            }
            if (!prefs.contains("unsupported_home_station")) {
                putBoolean("unsupported_home_station", false)
            }
            if (!prefs.contains("data_source")) {
                putString("data_source", "南海電鉄公式時刻表")
            }
            if (!prefs.contains("data_verified")) {
                putBoolean("data_verified", false)
            }
            if (!prefs.contains("home_station_walk_minutes")) {
                putInt("home_station_walk_minutes", 0)
            }
            if (!prefs.contains("transfer_walk_minutes")) {
                putInt("transfer_walk_minutes", 5)
            }
            if (!prefs.contains("campus_walk_minutes")) {
                putInt("campus_walk_minutes", 20)
            }
            if (!prefs.contains("return_walk_minutes")) {
                putInt("return_walk_minutes", 25)
            }
        }
        // Clears cached route plans and bumps the settings revision after the defaults are
        // written, so later route lookups see them.
        AndroidRoutePlanRepository.clearCache()
        TransitSettingsRevision.bump()
    }

    /**
     * Incremental sync always uses the account endpoint and token, and throws when no session
     * exists.
     */
    internal fun callIncrementalSyncFunction(context: Context, payload: JSONObject): JSONObject =
        callBackupFunction(context, payload, requireAccountIdentity(context).bearerToken, true)

    internal fun incrementalSyncDeviceId(context: Context): String = cloudDeviceId(context)

    internal fun incrementalDocumentSnapshot(context: Context): JSONObject =
        JSONObject().apply {
            IncrementalPreferenceNames.forEach { name ->
                put(
                    "android.$name",
                    context.getSharedPreferences(name, Context.MODE_PRIVATE).toBackupJson()
                )
            }
        }

    /**
     * "android.wakayama_tt" is applied. "ios.wakayama_tt" and "android.wakayama_news" are ignored.
     * An accepted section replaces the whole file, then transit defaults are repaired.
     */
    internal fun applyIncrementalDocument(
        context: Context,
        section: String,
        document: JSONObject
    ) {
        val name = section.removePrefix("android.")
        if (!section.startsWith("android.") || name !in IncrementalPreferenceNames) return
        context.getSharedPreferences(name, Context.MODE_PRIVATE)
            .restoreFromBackupJson(document)
        repairRestoredTransitSettings(context)
    }

    /**
     * Account calls replace everything after the last slash of the configured URL with the fixed
     * account function name; other calls use the configured URL as is. Non-2xx responses become
     * CloudBackupCallException carrying the status.
     */
    private fun callBackupFunction(
        context: Context,
        body: JSONObject,
        bearerOverride: String = "",
        requireAccount: Boolean = false
    ): JSONObject {
        val configuredFunctionUrl = context.getString(R.string.supabase_function_url).trim()
        val functionUrl = if (requireAccount) {
            configuredFunctionUrl.substringBeforeLast('/') + "/pelbenix-account"
        } else {
            configuredFunctionUrl
        }
        val anonKey = context.getString(R.string.supabase_anon_key).trim()
        // Checked before any connection is opened, so an unconfigured build fails without network
        // access.
        if (functionUrl.isBlank() || anonKey.isBlank()) error("クラウドバックアップ設定が未設定です。")

        val connection = (URL(functionUrl).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 30_000
            readTimeout = 60_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Without an override the anon key is sent as the bearer. This is how PIN requests
            // authenticate.
            setRequestProperty("Authorization", "Bearer ${bearerOverride.ifBlank { anonKey }}")
            setRequestProperty("apikey", anonKey)
        }
        return try {
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // The error stream can be null, which leaves the text empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { input ->
                input.bufferedReader(Charsets.UTF_8).readText()
            }.orEmpty()
            // A body that is not JSON is wrapped as user_message, so its raw text becomes the
            // error message.
            val json = runCatching { JSONObject(text) }.getOrElse { JSONObject().put("user_message", text) }
            // The message falls back from user_message to error to "HTTP <status>". For example, a
            // 409 with {"error":"conflict"} throws code 409 with message "conflict".
            if (status !in 200..299) {
                throw CloudBackupCallException(
                    status,
                    json.optString("user_message").ifBlank { json.optString("error").ifBlank { "HTTP $status" } }
                )
            }
            json
        } finally {
            // Runs on success and on every throw, including the status exception.
            connection.disconnect()
        }
    }

    /**
     * Generated once on first use and persisted. Full restores never touch the backup-state file,
     * so the id survives them.
     */
    private fun cloudDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(BackupPrefsName, Context.MODE_PRIVATE)
        return prefs.getString(KeyCloudDeviceId, "").orEmpty().ifBlank {
            UUID.randomUUID().toString().also { id -> prefs.edit { putString(KeyCloudDeviceId, id) } }
        }
    }

    /**
     * A session yields an account identity that uses the stored hash if it is well-formed, else
     * one derived from the user id. Without a session, a well-formed stored PIN hash yields a
     * non-account identity with an empty bearer. Otherwise the result is null.
     */
    private fun resolveCloudIdentity(context: Context): CloudIdentity? {
        runCatching { SupabaseAccountService(context).currentSession() }.getOrNull()?.let { session ->
            val stored = context.getSharedPreferences(UserProfilePrefsName, Context.MODE_PRIVATE)
                .getString(KeyBackupKeyHash, "").orEmpty()
            return CloudIdentity(
                identityHash = stored.takeIf { it.matches(HashPattern) } ?: accountIdentityHash(session.userId),
                bearerToken = session.accessToken,
                account = true
            )
        }
        val stored = context.getSharedPreferences(UserProfilePrefsName, Context.MODE_PRIVATE)
            .getString(KeyBackupKeyHash, "").orEmpty()
        if (!stored.matches(HashPattern)) return null
        return CloudIdentity(stored, "", false)
    }

    /**
     * Unlike resolveCloudIdentity, exceptions from reading the session propagate, and a missing
     * session throws.
     */
    private fun requireAccountIdentity(context: Context): CloudIdentity {
        val session = SupabaseAccountService(context).currentSession()
            ?: error("WaDailyアカウントへログインしてください。")
        val stored = context.getSharedPreferences(UserProfilePrefsName, Context.MODE_PRIVATE)
            .getString(KeyBackupKeyHash, "").orEmpty()
        return CloudIdentity(
            identityHash = stored.takeIf { it.matches(HashPattern) } ?: accountIdentityHash(session.userId),
            bearerToken = session.accessToken,
            account = true
        )
    }

    /**
     * Gives a stable 64-character hex hash per user id, formed the same way as the PIN hash but
     * with a different fixed prefix.
     */
    private fun accountIdentityHash(userId: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(
            "pelbenix-account:$userId".toByteArray(Charsets.UTF_8)
        )
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Tags each entry with its type so restore can call the matching put method. Floats are stored
     * as doubles. String sets are sorted so identical sets serialise identically, and any other
     * value type is saved as a string.
     */
    private fun SharedPreferences.toBackupJson(): JSONObject {
        return JSONObject().also { root ->
            all.forEach { (key, value) ->
                root.put(key, JSONObject().also { item ->
                    when (value) {
                        is String -> {
                            item.put("type", "string")
                            item.put("value", value)
                        }
                        is Int -> {
                            item.put("type", "int")
                            item.put("value", value)
                        }
                        is Long -> {
                            item.put("type", "long")
                            item.put("value", value)
                        }
                        is Float -> {
                            item.put("type", "float")
                            item.put("value", value.toDouble())
                        }
                        is Boolean -> {
                            item.put("type", "boolean")
                            item.put("value", value)
                        }
                        is Set<*> -> {
                            item.put("type", "string_set")
                            item.put(
                                "value",
                                JSONArray().also { values ->
                                    value.filterIsInstance<String>().sorted().forEach(values::put)
                                }
                            )
                        }
                        else -> {
                            item.put("type", "string")
                            item.put("value", value?.toString().orEmpty())
                        }
                    }
                })
            }
        }
    }

    /**
     * Clears the file and writes all entries in one editor, which the KTX edit applies
     * asynchronously. Non-object entries and unknown types are skipped, and blank strings are
     * dropped from string sets.
     */
    private fun SharedPreferences.restoreFromBackupJson(values: JSONObject) {
        edit {
            clear()
            values.keys().forEach { key ->
                val item = values.optJSONObject(key) ?: return@forEach
                when (item.optString("type")) {
                    "string" -> putString(key, item.optString("value"))
                    "int" -> putInt(key, item.optInt("value"))
                    "long" -> putLong(key, item.optLong("value"))
                    "float" -> putFloat(key, item.optDouble("value").toFloat())
                    "boolean" -> putBoolean(key, item.optBoolean("value"))
                    "string_set" -> {
                        val array = item.optJSONArray("value") ?: JSONArray()
                        putStringSet(key, (0 until array.length()).mapNotNull { index ->
                            array.optString(index).takeIf { it.isNotBlank() }
                        }.toSet())
                    }
                }
            }
        }
    }

    /**
     * Lives under the app's internal files directory, so no storage permission is needed.
     */
    private fun backupDir(context: Context): File = File(context.filesDir, "backups")

    private fun backupFileName(context: Context): String {
        val studentIdHash = context.getSharedPreferences(UserProfilePrefsName, Context.MODE_PRIVATE)
            .getString(KeyBackupKeyHash, "")
            .orEmpty()
        // The prefix is the first 10 characters of the stored hash, or "local" without one. Two
        // backups in the same second with the same prefix share a name and overwrite each other.
        val prefix = studentIdHash.take(10).ifBlank { "local" }
        return "PelbeNix-backup-$prefix-${FileDateFormatter.format(Date())}.json"
    }

    private fun normalizeStudentId(value: String): String =
        value.filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' }
            .uppercase(Locale.US)
            .take(8)

    /**
     * Keeps the 14 newest JSON files by modification time and deletes the rest.
     */
    private fun pruneOldBackups(dir: File) {
        dir.listFiles { f -> f.isFile && f.extension.equals("json", true) }
            ?.sortedByDescending { it.lastModified() }
            ?.drop(14)
            ?.forEach { it.delete() }
    }

    /**
     * Returns null when the file does not parse or has neither a usable cloudSavedAt nor a
     * positive createdAt.
     */
    private fun File.backupSavedAtLabel(): String? {
        val json = runCatching { JSONObject(readText(Charsets.UTF_8)) }.getOrNull() ?: return null
        val cloudSavedAt = json.optString("cloudSavedAt")
        formatBackupSavedAt(cloudSavedAt).takeIf { it.isNotBlank() }?.let { return it }
        return json.optLong("createdAt", 0L).takeIf { it > 0L }?.let { DateFormatter.format(Date(it)) }
    }

    /**
     * ISO timestamps are reformatted into Tokyo display time; any other non-blank value is
     * returned trimmed as is.
     */
    private fun formatBackupSavedAt(value: String): String {
        val raw = value.trim()
        if (raw.isBlank()) return ""
        parseIsoInstant(raw)?.let { return DateFormatter.format(it) }
        return raw
    }

    /**
     * A new formatter is built for each attempt, and parse failures are swallowed, so an
     * unparseable value simply yields null.
     */
    private fun parseIsoInstant(value: String): Date? {
        IsoDateFormatPatterns.forEach { pattern ->
            runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(value)
            }.getOrNull()?.let { return it }
        }
        return null
    }

    /**
     * Carries the HTTP status so callers can treat 404 as "no backup" and 409 as a retryable
     * conflict.
     */
    private class CloudBackupCallException(val code: Int, message: String) : RuntimeException(message)
    /**
     * bearerToken is empty for PIN identities. The account flag chooses the endpoint and whether
     * student_id_hash is sent.
     */
    private data class CloudIdentity(
        val identityHash: String,
        val bearerToken: String,
        val account: Boolean
    )
}
