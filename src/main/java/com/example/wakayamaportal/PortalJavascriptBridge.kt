/*
 * Exposes methods that JavaScript in MainActivity's WebView can call to keep data in
 * SharedPreferences: the timetable, a pending syllabus search and the saved schedule in
 * "wakayama_tt", and ids of news items already seen in "wakayama_news". Almost every method first
 * checks activity.bridgePageTrusted and returns "", 0 or nothing when it is false.
 * saveScheduleMonths checks syncScheduleMonths and scheduleSyncPageTrusted instead. WebView calls
 * these methods on a background thread, so any work that touches the activity's UI is posted with
 * runOnUiThread.
 */
package com.example.wakayamaportal

import android.content.ContextWrapper
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.example.wakayamaportal.hub.ScheduleMonthSnapshot

class PortalJavascriptBridge(private val activity: MainActivity) : ContextWrapper(activity) {

    @JavascriptInterface
    fun rememberMoodleActivityTitle(title: String, url: String) {
        if (!activity.bridgePageTrusted) return
        activity.runOnUiThread { activity.rememberMoodleActivityLinkTitle(title, url) }
    }

    @JavascriptInterface
    fun saveTimetable(json: String) {
        if (!activity.bridgePageTrusted) return
        getSharedPreferences("wakayama_tt", MODE_PRIVATE).edit().putString("timetable_data", json).apply()
    }

    @JavascriptInterface
    fun loadTimetable(): String = if (!activity.bridgePageTrusted) "" else
        getSharedPreferences("wakayama_tt", MODE_PRIVATE).getString("timetable_data", "") ?: ""

    @JavascriptInterface
    fun setSyllabusSearch(json: String) {
        if (!activity.bridgePageTrusted) return
        getSharedPreferences("wakayama_tt", MODE_PRIVATE).edit()
            .putString("syllabus_search", json)
            .apply()
    }

    @JavascriptInterface
    fun getSyllabusSearch(): String {
        if (!activity.bridgePageTrusted) return ""
        val prefs = getSharedPreferences("wakayama_tt", MODE_PRIVATE)
        val value = prefs.getString("syllabus_search", "").orEmpty()
        prefs.edit().remove("syllabus_search").apply()
        return value
    }

    @JavascriptInterface
    fun saveScheduleMonths(json: String): Boolean {
        if (!activity.syncScheduleMonths || !activity.scheduleSyncPageTrusted) return false
        // Any exception from ScheduleMonthSnapshot.validated or the write turns into false. commit
        // is used rather than apply so the result is known before the activity is closed.
        val saved = runCatching {
            val snapshot = ScheduleMonthSnapshot.validated(json)
            getSharedPreferences("wakayama_tt", MODE_PRIVATE).edit()
                .putString("schedule_data", snapshot.toString())
                .commit()
        }.getOrElse { false }
        if (saved) {
            activity.runOnUiThread {
                // The flag is checked again and then cleared on the UI thread, so if several saves
                // succeed, only the first one shows the toast and finishes the activity.
                if (activity.syncScheduleMonths && !activity.isFinishing && !activity.isDestroyed) {
                    activity.syncScheduleMonths = false
                    Toast.makeText(activity, "2か月分の予定を保存しました", Toast.LENGTH_SHORT).show()
                    activity.finish()
                }
            }
        }
        return saved
    }

    @JavascriptInterface
    fun loadSchedule(): String = if (!activity.bridgePageTrusted) "" else
        getSharedPreferences("wakayama_tt", MODE_PRIVATE).getString("schedule_data", "") ?: ""

    @JavascriptInterface
    fun getMoodleNotifCount(): Int = if (!activity.bridgePageTrusted) 0 else
        getSharedPreferences("wakayama_tt", MODE_PRIVATE).getInt("moodle_notif_count", 0)

    @JavascriptInterface
    fun getUnreadCount(jsonItems: String): Int {
        if (!activity.bridgePageTrusted) return 0
        val prefs = getSharedPreferences("wakayama_news", MODE_PRIVATE)
        val seen = prefs.getStringSet("seen_news", emptySet()) ?: emptySet()
        val items = jsonItems.removeSurrounding("[", "]")
            .split("\",\"")
            .map { it.trim().removePrefix("\"").removeSuffix("\"") }
            .filter { it.isNotBlank() }
        return if (items.isEmpty()) 0 else items.count { it !in seen }
    }

    @JavascriptInterface
    fun onNewsReceived(jsonItems: String) {
        if (!activity.bridgePageTrusted) return
        try {
            val prefs = getSharedPreferences("wakayama_news", MODE_PRIVATE)
            val seen = prefs.getStringSet("seen_news", emptySet()) ?: emptySet()
            val items = jsonItems.removeSurrounding("[", "]")
                .split("\",\"")
                .map { it.trim().removePrefix("\"").removeSuffix("\"") }
                .filter { it.isNotBlank() }
            // Ids are parsed the same way as in getUnreadCount, so both methods agree on what
            // counts as unread.
            val unread = items.filter { it !in seen }
            
            if (unread.isNotEmpty()) {
                activity.runOnUiThread {
                    // One new item puts its id in the notification text. With several, the title
                    // shows the count and the ids appear one per line.
                    if (unread.size == 1) {
                        activity.showNotification("新着お知らせ", unread[0], unread.size)
                    } else {
                        activity.showNotification("新着お知らせ (${unread.size}件)", unread.joinToString("\n"), unread.size)
                    }
                }
                // Keep only the 100 most recent ids
                val newSeen = (seen + items).toMutableSet()
                if (newSeen.size > 100) {
                    val trimmed = newSeen.toList().takeLast(100).toSet()
                    newSeen.clear()
                    newSeen.addAll(trimmed)
                }
                prefs.edit().putStringSet("seen_news", newSeen).apply()
            }
        } catch (_: Exception) {}
    }
}
