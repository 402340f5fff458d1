/*
 * Exercises cloud backup and incremental sync end to end against the HTTP servers that
 * StandIns.start launches. Each test sets up state in the app's SharedPreferences, then calls
 * AppBackupManager or drives the hub UI. The private call helper posts JSON straight to a Supabase
 * function, acting as a second device, so a test can change the cloud behind the app's back. Each
 * test then checks both the local preferences and what the cloud returns. The per-instance
 * studentId keeps one test's cloud records apart from another's, and setUp must run before any
 * network or key store use.
 */
package com.example.wakayamaportal.sync

import android.content.Context
import android.content.SharedPreferences
import com.example.wakayamaportal.AppBackupManager
import com.example.wakayamaportal.R
import com.example.wakayamaportal.account.FakeAndroidKeyStore
import com.example.wakayamaportal.account.SupabaseAccountService
import com.example.wakayamaportal.hub.Hub
import com.example.wakayamaportal.hub.HubLocalStore
import com.example.wakayamaportal.hub.HubTask
import com.example.wakayamaportal.hub.TaskStatus
import com.example.wakayamaportal.testing.Screen
import com.example.wakayamaportal.testing.StandIns
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Cloud sync against the Supabase stand-in, which stores what it is sent: "sync now" with the
 * retry when another device saved first, the old backup claimed from the More tab and restored from
 * the account, incremental push and pull.
 */
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    /**
     * Read on each use rather than cached, so it always gives the Application that Robolectric
     * created for the current test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Null until syncNowRetriesWhenAnotherDeviceSavedFirst registers one; nothing unregisters it
     * afterwards.
     */
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * "S" plus the last seven decimal digits of System.nanoTime, zero-padded: a clock value ending
     * in 0004321 gives S0004321. Successive test instances therefore usually get different IDs and
     * do not reuse each other's backups or accounts.
     */
    private val studentId = "S" + (System.nanoTime() % 10_000_000).toString().padStart(7, '0')

    /**
     * Runs before each test, so the servers are listening and the fake Android key store is
     * installed before any code under test is called.
     */
    @Before
    fun setUp() {
        StandIns.start()
        FakeAndroidKeyStore.install()
    }

    /**
     * The tests set up and check state by reading and writing the app's own preference files, by
     * name, in private mode.
     */
    private fun prefs(name: String): SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * The source URL's id is the key's digits: "moodle_101" gives id=101. Every other field is a
     * fixed value.
     */
    private fun task(key: String, title: String) =
        HubTask(key, title, "経済学入門", null, "moodle", "https://moodle2026.wakayama-u.ac.jp/2026/mod/assign/view.php?id=${key.filter(Char::isDigit)}")

    /** A request to a Supabase function, as another device would send it. */
    private fun call(function: String, body: JSONObject, token: String? = null): JSONObject {
        // The resource names one function's URL; dropping its last path segment leaves the base
        // that any function name is appended to.
        val base = context.getString(R.string.supabase_function_url).substringBeforeLast('/')
        val anonKey = context.getString(R.string.supabase_anon_key)
        val connection = URL("$base/$function").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("apikey", anonKey)
        // Without a token, the anon key also serves as the bearer, as for a caller with no
        // session. With an access token, the request acts for that account.
        connection.setRequestProperty("Authorization", "Bearer ${token ?: anonKey}")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // Non-2xx replies are read from the error stream, so a rejected request still parses as
        // JSON and the caller can inspect fields such as "ok" instead of getting an exception.
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    /**
     * Stores the student ID and the PIN-derived key hash that account-less backups are addressed
     * by. The hash is returned so the test can name the same cloud backup in direct calls.
     */
    private fun useLegacyIdentity(pin: String): String {
        val hash = AppBackupManager.createCloudBackupKeyHash(studentId, pin)
        prefs("wakayama_user_profile").edit().putString("student_id", studentId).putString("backup_key_hash", hash).commit()
        return hash
    }

    /**
     * Creates and verifies an account for this test's student ID. The confirmation code is read
     * from the server log, so verification needs no mailbox.
     */
    private fun signUp() {
        val email = "${studentId.lowercase()}@wakayama-u.ac.jp"
        val service = SupabaseAccountService(context)
        service.signUp(email, "pass1234")
        val code = StandIns.mailedCode(email)
        service.verifySignupCode(email, code)
    }

    /**
     * Builds a backup in the shape the app uploads: only the task hub preference file, holding the
     * single entry task_hub_tasks_json.
     */
    private fun otherDeviceBackup(vararg keys: String): JSONObject {
        val tasks = JSONArray()
        // Each preference is a type/value pair, and the task list is a JSON string inside "value",
        // not a nested array.
        keys.forEach { tasks.put(JSONObject().put("key", it).put("title", "別の端末の課題 $it").put("status", "DONE").put("statusUpdatedAt", 5L)) }
        return JSONObject().put("app", "PelbeNix").put("preferences", JSONObject().put("wakayama_task_hub",
            JSONObject().put("task_hub_tasks_json", JSONObject().put("type", "string").put("value", tasks.toString()))))
    }

    /**
     * Sets up a conflict during sync. The listener's upload names the first generation's saved_at
     * as its base, so it is accepted and moves the cloud ahead while the app is mid-sync. The
     * app's own upload then rests on an older copy, and only a retry that merges moodle_203 can
     * leave all three keys in both places.
     */
    @Test
    fun syncNowRetriesWhenAnotherDeviceSavedFirst() {
        val hash = useLegacyIdentity("1357")
        fun upload(base: String, backup: JSONObject) =
            call("pelbenix-ai", JSONObject().put("mode", "upload_backup").put("student_id_hash", hash).put("base_saved_at", base).put("backup", backup))
        // An empty base_saved_at creates the first generation; its saved_at is the base the
        // listener's upload must name.
        val first = upload("", otherDeviceBackup("moodle_202"))
        HubLocalStore(context).saveTasks(listOf(task("moodle_101", "この端末の課題")))
        // Right after this device has merged the cloud copy, the other device saves again.
        var otherDeviceSaved = false
        // Held in a field: SharedPreferences keeps its listeners weakly.
        listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "task_hub_tasks_json" && !otherDeviceSaved) {
                // The flag turns true only when the server accepted the upload. It also keeps the
                // listener from uploading again when the app's retry writes the task list a second
                // time.
                otherDeviceSaved = upload(first.getString("saved_at"), otherDeviceBackup("moodle_202", "moodle_203")).optBoolean("ok")
            }
        }
        prefs("wakayama_task_hub").registerOnSharedPreferenceChangeListener(listener)

        val label = AppBackupManager.uploadCloudBackup(context)

        // If the listener never uploaded, no conflict happened and the rest of the test would
        // prove nothing.
        assertTrue(otherDeviceSaved)
        assertTrue(label.isNotBlank())
        val keys = listOf("moodle_101", "moodle_202", "moodle_203")
        val local = prefs("wakayama_task_hub").getString("task_hub_tasks_json", "").orEmpty()
        // A substring check on the stored JSON string; the string itself is the failure message.
        assertTrue(local, keys.all { it in local })
        // generation "latest" returns the newest cloud copy, which must hold this device's task
        // and both of the other device's tasks.
        val cloud = call("pelbenix-ai", JSONObject().put("mode", "restore_backup").put("student_id_hash", hash).put("generation", "latest"))
        val cloudTasks = cloud.getJSONObject("backup").getJSONObject("preferences").getJSONObject("wakayama_task_hub")
            .getJSONObject("task_hub_tasks_json").getString("value")
        assertTrue(cloudTasks, keys.all { it in cloudTasks })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h3000dp")
    fun restoresFromTheAccountAfterClaimingTheOldBackup() {
        // The backup is uploaded under the PIN hash while the theme is sakura. The theme becomes
        // slate after sign-up, so finding sakura at the end proves the account restore replaced
        // local state with the old backup.
        useLegacyIdentity("2468")
        prefs("wakayama_hub_ui").edit().putString("visual_theme", "sakura").commit()
        AppBackupManager.uploadCloudBackup(context)
        signUp()
        prefs("wakayama_hub_ui").edit().putString("visual_theme", "slate").commit()

        // The claim from the More tab's account panel, which restores from the account it fills.
        Hub.setupDone()
        // The taps below go through the More tab, the account panel and the claim form, in that
        // order; each wait makes sure the next label is on screen before it is tapped.
        val activity = Hub.launch()
        Hub.tab(activity, "その他")
        Hub.waitForText(activity, "設定・サービス")
        Screen.tap("アカウント・バックアップ")
        Hub.waitForText(activity, "確認済み学籍番号")
        Screen.tap("旧バックアップを復元")
        Screen.type("2468", "旧バックアップPIN")
        Screen.tap("旧データを移行")
        Hub.waitForText(activity, "アカウントへ移行しました。")

        // The account must now hold a backup whose save time is known, not the "保存日時不明" fallback
        // label.
        assertTrue(AppBackupManager.checkCloudBackupForAccount(context) != "保存日時不明")
        // The theme from the claimed backup overwrote the slate set after sign-up.
        assertEquals("sakura", prefs("wakayama_hub_ui").getString("visual_theme", null))
    }

    @Test
    fun incrementalSyncPushesAndPulls() {
        signUp()
        // The session exists once signUp has verified the code; its token lets direct calls act as
        // the same account.
        val token = SupabaseAccountService(context).currentSession()!!.accessToken
        HubLocalStore(context).saveTasks(listOf(task("moodle_303", "期末レポート")))
        prefs("wakayama_hub_ui").edit().putString("visual_theme", "mikan").commit()

        // With a signed-in account, uploadCloudBackup syncs incrementally, and its label names the
        // revision reached.
        assertTrue(AppBackupManager.uploadCloudBackup(context).startsWith("差分同期 revision "))

        // What the cloud holds now, as a second device pulls it.
        val pulled = call("pelbenix-account", JSONObject().put("mode", "sync_pull").put("since_revision", 0).put("limit", 250), token)
        // single fails unless the push created exactly one matching task. Its task_id is what a
        // remote task_complete operation must name.
        val remoteTask = (0 until pulled.getJSONArray("tasks").length()).map { pulled.getJSONArray("tasks").getJSONObject(it) }
            .single { it.getJSONObject("definition").toString().contains("期末レポート") }
        val documents = pulled.getJSONArray("documents").toString()
        // Preference files are pushed as documents named "android." followed by the file name.
        assertTrue(documents, "android.wakayama_hub_ui" in documents && "mikan" in documents)
        // This device's own push does not count as a remote change.
        assertFalse(IncrementalSyncManager.remoteChanged(context))

        // The second device completes the task and changes the theme; this device pulls both.
        val hubUi = JSONObject().put("visual_theme", JSONObject().put("type", "string").put("value", "castle"))
        // A different device_id makes these count as another device's changes. nanoTime-based
        // operation ids keep repeated runs from reusing an id.
        call("pelbenix-account", JSONObject().put("mode", "sync_push").put("device_id", "other-device").put("operations", JSONArray()
            .put(JSONObject().put("operation_id", "op-done-${System.nanoTime()}").put("kind", "task_complete").put("entity_type", "task")
                .put("entity_id", remoteTask.getString("task_id")).put("payload", JSONObject()))
            .put(JSONObject().put("operation_id", "op-doc-${System.nanoTime()}").put("kind", "document_put").put("entity_type", "document")
                .put("entity_id", "android.wakayama_hub_ui").put("payload", JSONObject().put("document", hubUi)))), token)
        assertTrue(IncrementalSyncManager.remoteChanged(context))

        // Called here for its pull, which applies the remote completion and the theme document.
        AppBackupManager.uploadCloudBackup(context)

        assertEquals(TaskStatus.DONE, HubLocalStore(context).loadTasks().single { it.key == "moodle_303" }.status)
        assertEquals("castle", prefs("wakayama_hub_ui").getString("visual_theme", null))
        // After the pull is applied, no remote change is pending.
        assertFalse(IncrementalSyncManager.remoteChanged(context))
    }
}
