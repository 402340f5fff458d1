/*
 * Checks what HubActivity does when it starts: the task notification channel, the queued
 * background sync, the daily backup, tab switching, the first-run guide and release notes after a
 * version change. Only the onboarding test skips Hub.setupDone(), which is why the guide shows
 * there. The started helper drains every intent the activity started, so another intent queued
 * first does not hide the one being checked.
 */
package com.example.wakayamaportal.hub

import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.wakayamaportal.AppBackupManager
import com.example.wakayamaportal.ReleaseNotesActivity
import com.example.wakayamaportal.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** H1 start-up and tabs, H2 first-run onboarding, H3 release notes after a version change. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2000dp")
class HubStartTest {
    private val context get() = Hub.context

    @Test
    fun startUpWorkThenEveryTabOpensAndBackReturnsHome() {
        Hub.setupDone()
        val activity = Hub.launch()

        // The channel must exist once the hub has started, before any task notification is posted.
        val channels = context.getSystemService(NotificationManager::class.java)!!.notificationChannels
        assertNotNull(channels.firstOrNull { it.id == TaskNotificationHelper.CHANNEL_ID })
        // The unique work holds exactly one request, and it is still waiting to run.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("moodle_background_sync").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        // The label reads "未作成" until a backup exists, so a change means the start-up backup was
        // written.
        Hub.waitFor(activity, "the daily backup") { AppBackupManager.latestBackupLabel(context) != "未作成" }

        Hub.tab(activity, "タスク")
        Hub.waitForText(activity, "タスクを検索")
        Hub.tab(activity, "科目")
        Hub.waitForText(activity, "表示できる科目がありません")
        Hub.tab(activity, "ノート")
        Hub.tab(activity, "その他")
        Hub.waitForText(activity, "設定・サービス")
        // Back from the More tab returns to Home rather than closing the hub, so the More heading
        // disappears.
        activity.onBackPressedDispatcher.onBackPressed()
        Screen.idle()
        assertFalse(Screen.text(activity).contains("設定・サービス"))
    }

    @Test
    fun firstRunShowsTheSetupGuideUntilItIsCompleted() {
        val activity = Hub.launch()
        Hub.waitForText(activity, "はじめに")
        assertFalse("設定・サービス" in Screen.text(activity))
        Screen.tap("次へ")
        Hub.waitForText(activity, "大学ポータル")
        // Opening the portal from the guide goes to the in-app browser and is remembered.
        Screen.tap("ポータルを開いてログイン")
        // Drains all started intents, since the portal intent need not be the first one queued.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.any { it.getStringExtra("open_url")?.contains("campussmart.do") == true })
        assertTrue(OnboardingProgressStore.load(context).campusOpened)
        Screen.tap("次へ")
        Screen.type("https://moodle2026.wakayama-u.ac.jp/2026/calendar/export_execute.php?userid=1&authtoken=t", "カレンダーURL")
        Screen.tap("URLを保存")
        // The URL typed in the guide is stored exactly as entered.
        assertEquals("https://moodle2026.wakayama-u.ac.jp/2026/calendar/export_execute.php?userid=1&authtoken=t", HubLocalStore(context).loadMoodleCalendarUrl())
        Screen.tap("次へ")
        Hub.waitForText(activity, "Moodleカレンダー")
        Screen.tap("はじめる")

        // The final tap sets the same completed flag other tests write directly to skip the guide.
        assertTrue(context.getSharedPreferences("wakayama_shared_onboarding", Context.MODE_PRIVATE).getBoolean("completed", false))
        Hub.waitForText(activity, "ホーム")
        assertFalse("はじめに" in Screen.text(activity))
    }

    /** The activities an activity started (the Home tab may ask for permissions first). */
    private fun started(activity: HubActivity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.mapNotNull { it.component?.className }.toList()

    @Test
    fun releaseNotesOpenOnceAfterTheVersionChanges() {
        Hub.setupDone()
        // A stored version older than the running one makes the launch open the release notes.
        context.getSharedPreferences("wakayama_release_notes", Context.MODE_PRIVATE).edit().putString("last_seen_version", "0.9").commit()
        assertTrue(ReleaseNotesActivity::class.java.name in started(Hub.launch()))
        // The launch stores the current version, which is why the second launch below opens
        // nothing.
        assertEquals("1.0", context.getSharedPreferences("wakayama_release_notes", Context.MODE_PRIVATE).getString("last_seen_version", null))

        // The same version again: nothing opens.
        assertFalse(ReleaseNotesActivity::class.java.name in started(Hub.launch()))
    }
}
