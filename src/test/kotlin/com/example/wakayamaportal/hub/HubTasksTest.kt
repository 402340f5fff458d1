/*
 * Covers the Tasks tab, manual tasks, background and foreground Moodle sync, and the Courses tab,
 * using tasks seeded into HubLocalStore and, for sync, the calendar served by StandIns. Taps go
 * through HubActivity, while results are read back from the store, because the view model writes
 * changes asynchronously and a status tap made while a write is still running is dropped.
 * waitForStatusWrite reads that guard by reflection, so toggling tests must wait for it between
 * taps. The sync tests reset the stored last-sync time before each worker run and compare task
 * lists and posted notification texts.
 */
package com.example.wakayamaportal.hub

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.work.ListenableWorker
import com.example.wakayamaportal.testing.Screen
import com.example.wakayamaportal.testing.StandIns
import com.example.wakayamaportal.testing.runWorker
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** H4 Tasks tab, H5 manual tasks, H6 Moodle sync, H7 Courses tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h3000dp")
class HubTasksTest {
    /**
     * The StandIns calendar answers at this address; sync tests store it before the hub or worker
     * reads it.
     */
    private val CalendarUrl = "https://moodle2026.wakayama-u.ac.jp/2026/calendar/export_execute.php?userid=1&authtoken=t&preset_what=all"
    private val context get() = Hub.context
    /**
     * A new store on each access, reading the same preferences, so every read sees the latest
     * writes.
     */
    private val store get() = HubLocalStore(context)

    @Before
    fun setUp() = Hub.setupDone()

    /**
     * Seeds two upcoming and two overdue tasks, by their day offsets, and one course, giving the
     * overdue group and the course page their content.
     */
    private fun seed() {
        store.saveTasks(
            listOf(
                Hub.moodleTask("ical:5001", "レポート1", "線形代数学", 2.0),
                Hub.moodleTask("ical:5002", "小テスト第3回", "データサイエンスへの誘い", 10.0),
                Hub.moodleTask("ical:4001", "古いレポート", "線形代数学", -1.0),
                Hub.moodleTask("ical:4002", "古い小テスト", "英語コミュニケーション", -2.0),
            )
        )
        store.saveCourses(listOf(HubCourse("101", "線形代数学", "https://moodle2026.wakayama-u.ac.jp/2026/course/view.php?id=101")))
    }

    /**
     * single fails if the key is missing or appears twice, so a lost or duplicated task stops the
     * test.
     */
    private fun task(key: String) = store.loadTasks().single { it.key == key }

    /**
     * The view model drops a status tap while the previous status write still runs (its
     * single-flight guard); the store shows the new status before that write has finished.
     */
    private fun waitForStatusWrite(activity: HubActivity) {
        // Reads the private guard by name; renaming the field in HubViewModel breaks this lookup.
        val running = HubViewModel::class.java.getDeclaredField("taskStatusWriteRunning").apply { isAccessible = true }
            .get(ViewModelProvider(activity)[HubViewModel::class.java]) as AtomicBoolean
        Hub.waitFor(activity, "the status write") { !running.get() }
    }

    @Test
    fun tasksTabFiltersSearchesStarsCompletesAndBulkCompletes() {
        seed()
        val activity = Hub.launch()
        Hub.tab(activity, "タスク")
        Hub.waitForText(activity, "期限切れ")

        // Star from the row, then the 重要 filter shows only that task.
        val titles = store.loadTasks().map { it.title }
        // Taps the first star button found, so which task gets starred is read back from the
        // store.
        Screen.tap("重要にする")
        Hub.waitFor(activity, "the star") { store.loadTasks().count { it.isImportant } == 1 }
        val starred = store.loadTasks().single { it.isImportant }.title
        // The filter chip shows its count; tapping it again clears the filter before the search.
        Screen.tap("重要 1")
        val important = Screen.text(activity)
        assertTrue(important, starred in important && titles.filter { it != starred }.none { it in important })
        Screen.tap("重要 1")

        // Search by title, then clear the search from its chip.
        Screen.tap("タスクを検索")
        Screen.type("小テスト第3回")
        Screen.tap("結果を見る")
        // Waiting for an overdue task to vanish shows the search has been applied.
        Hub.waitFor(activity, "the search") { "古いレポート" !in Screen.text(activity) }
        assertTrue("小テスト第3回" in Screen.text(activity))
        // Tapping the search chip clears the query, so every task shows again.
        Screen.tap("検索：小テスト第3回")
        Hub.waitForText(activity, "古いレポート")

        // The detail of a task.
        Screen.tap("小テスト第3回")
        Hub.waitForText(activity, "Moodleで開く")
        Screen.tap("戻る")

        // Done from the row's check, shown under 完了, then reopened there.
        Screen.tap("完了にする")
        Hub.waitFor(activity, "done") { store.loadTasks().count { it.status == TaskStatus.DONE } == 1 }
        val done = store.loadTasks().single { it.status == TaskStatus.DONE }.key
        // Waits for the guard so the reopen tap is not dropped while the done write is still
        // running.
        waitForStatusWrite(activity)
        Screen.tap("完了 1")
        Screen.tap("未完了に戻す")
        Hub.waitFor(activity, "reopened") { task(done).status != TaskStatus.DONE }
        waitForStatusWrite(activity)
        // The done filter now counts zero; tapping it turns the filter off again.
        Screen.tap("完了 0")

        // Bulk completion of the overdue group.
        Screen.tap("期限切れの操作")
        Screen.tap("まとめて完了")
        Screen.tap("アプリ内で完了")
        Hub.waitFor(activity, "bulk completion") {
            task("ical:4001").status == TaskStatus.DONE && task("ical:4002").status == TaskStatus.DONE
        }
        // Only the overdue group is completed; the upcoming report stays open.
        assertFalse(task("ical:5001").status == TaskStatus.DONE)
    }

    @Test
    fun aTaskNotificationOpensThatTask() {
        seed()
        // A task without a course title opens its own page too, not the first course's.
        store.saveTasks(store.loadTasks() + Hub.moodleTask("ical:5003", "授業アンケート", "", 3.0))
        for ((key, title) in listOf("ical:5002" to "小テスト第3回", "ical:5003" to "授業アンケート")) {
            val intent = Intent(context, HubActivity::class.java)
                .putExtra(HubActivity.EXTRA_OPEN_TAB, HubActivity.EXTRA_TAB_TASKS)
                .putExtra(HubActivity.EXTRA_OPEN_TASK_KEY, key)
            val activity = Hub.launch(intent)
            Hub.waitForText(activity, "Moodleで開く")
            assertTrue(title in Screen.text(activity))
            Screen.tap("Moodleで開く")
            // The page address takes its id from the key's digits, such as 5002 from "ical:5002".
            assertEquals(
                "https://moodle2026.wakayama-u.ac.jp/2026/mod/assign/view.php?id=${key.filter(Char::isDigit)}",
                shadowOf(activity).nextStartedActivity.getStringExtra("open_url")
            )
        }
    }

    @Test
    fun manualTasksAreAddedEditedAndDeleted() {
        val activity = Hub.launch()
        Hub.tab(activity, "タスク")
        Screen.tap("追加")
        Screen.type("ゼミ発表の準備", "タイトル")
        Screen.type("2031/5/20", "締切日")
        Screen.type("13:00", "時刻")
        Screen.tap("保存")
        Hub.waitFor(activity, "the new task") { store.loadTasks().any { it.title == "ゼミ発表の準備" } }
        val added = store.loadTasks().single { it.title == "ゼミ発表の準備" }
        assertEquals("manual", added.sourceType)
        // Formatted in the default time zone, the stored deadline gives back the typed date and
        // time.
        assertEquals("2031/05/20 13:00", java.text.SimpleDateFormat("yyyy/MM/dd HH:mm").format(added.dueAtMillis!!))

        Screen.tap("ゼミ発表の準備")
        Screen.tap("編集")
        Screen.type("ゼミ発表の準備（改）", "タイトル")
        Screen.tap("保存")
        Hub.waitFor(activity, "the edit") { store.loadTasks().single { it.key == added.key }.title == "ゼミ発表の準備（改）" }

        Screen.tap("ゼミ発表の準備（改）")
        Screen.tap("削除")
        Screen.tap("削除する")
        Hub.waitFor(activity, "the delete") { store.loadTasks().none { it.key == added.key } }
    }

    /**
     * Builds MoodleSyncWorker through the testing runWorker helper and returns its result.
     */
    private fun runWorker(): ListenableWorker.Result = runWorker { MoodleSyncWorker(context, it) }

    @Test
    fun moodleSyncInTheBackgroundPostsNewDueAndClearedNotifications() {
        StandIns.start()
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        store.saveMoodleCalendarUrl(CalendarUrl)
        // Two of the three Moodle activities are known already, so one is new.
        store.saveTasks(listOf(5002 to 5.0, 5003 to 9.0).map { (id, days) ->
            Hub.moodleTask("ical:$id@moodle2026.wakayama-u.ac.jp", "課題$id", "", days)
        })
        // Last sync time 0 lies far in the past, set before each worker run.
        context.getSharedPreferences("wakayama_task_hub", Context.MODE_PRIVATE).edit().putLong("task_hub_last_task_sync_at", 0L).commit()

        assertEquals(ListenableWorker.Result.success(), runWorker())
        val synced = store.loadTasks()
        // The two known tasks and the new report make three, with no duplicates.
        assertEquals(3, synced.size)
        val report = synced.single { it.title.startsWith("レポート1") }
        assertEquals("線形代数学", report.courseTitle)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)!!)
        val posted = notifications.allNotifications.map { it.extras.getCharSequence("android.text").toString() }
        assertTrue(posted.toString(), posted.any { "レポート1" in it && "線形代数学" in it })

        // Done in the app: the next sync clears its notification.
        store.toggleTaskDone(report.key)
        context.getSharedPreferences("wakayama_task_hub", Context.MODE_PRIVATE).edit().putLong("task_hub_last_task_sync_at", 0L).commit()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // After the report is marked done, a second sync removes every notification naming it.
        assertTrue(notifications.allNotifications.none { "レポート1" in it.extras.getCharSequence("android.text").toString() })
        assertEquals(TaskStatus.DONE, store.loadTasks().single { it.key == report.key }.status)

        // A deadline within the reminder window gets a due reminder.
        TaskNotificationHelper(context).notifyDueReminders(listOf(Hub.moodleTask("ical:7001", "期末レポートの提出期限", "線形代数学", 0.1)))
        assertTrue(notifications.allNotifications.any { "期末レポート" in it.extras.getCharSequence("android.text").toString() })
    }

    @Test
    fun moodleSyncInTheForegroundOnStartAndRefresh() {
        StandIns.start()
        store.saveMoodleCalendarUrl(CalendarUrl)
        val activity = Hub.launch()
        // Opening the hub syncs by itself; three tasks show that sync finished.
        Hub.waitFor(activity, "the sync on start") { store.loadTasks().size == 3 }
        val first = store.loadSyncState().lastTaskSyncAtMillis!!
        Hub.tab(activity, "タスク")
        Hub.waitForText(activity, "エッセイ課題")
        // A short pause so the refresh's sync time is strictly later than the first.
        Thread.sleep(5)
        Screen.tap("Moodle同期")
        Hub.waitFor(activity, "the refresh") { store.loadSyncState().lastTaskSyncAtMillis!! > first }
        Hub.waitFor(activity, "the toast") { ShadowToast.getTextOfLatestToast() == "Moodle同期が完了しました: 3" }
    }

    @Test
    fun coursesTabHidesAndShowsACourse() {
        seed()
        val activity = Hub.launch()
        Hub.tab(activity, "科目")
        Hub.waitForText(activity, "データサイエンスへの誘い")
        Screen.tap("表示する科目")
        Screen.tap("データサイエンスへの誘い")
        // Hidden courses are stored by title, which isHidden checks.
        Hub.waitFor(activity, "hidden") { CourseVisibilityStore(context).load().isHidden("データサイエンスへの誘い") }
        Screen.tap("閉じる")
        assertFalse("データサイエンスへの誘い" in Screen.text(activity))

        // A shown course opens with its open tasks.
        Screen.tap("線形代数学")
        Hub.waitForText(activity, "科目一覧")
        assertTrue(Screen.text(activity).contains("レポート1"))
        Screen.tap("科目一覧")
        // The label now shows the hidden count, one.
        Screen.tap("表示する科目（非表示 1）")
        Screen.tap("データサイエンスへの誘い")
        Hub.waitFor(activity, "shown again") { !CourseVisibilityStore(context).load().isHidden("データサイエンスへの誘い") }
    }
}
