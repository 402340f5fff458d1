/*
 * Posts Android notifications for Moodle tasks: one for tasks that appear between two refreshes,
 * and deadline reminders up to 36 hours ahead. Every post goes through showTaskNotification, and
 * each public path creates the channel and checks permission first. Notification ids come from
 * string seeds, so the seed that posted a notification can cancel it later;
 * cancelTaskNotifications and clearInactiveTaskNotifications depend on this. Sent reminders are
 * recorded in private SharedPreferences under "taskKey:bucket", so each bucket fires only once per
 * task.
 */
package com.example.wakayamaportal.hub

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.app.PendingIntent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.example.wakayamaportal.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.absoluteValue

class TaskNotificationHelper(private val context: Context) {

    /**
     * On API 26+ a channel must exist before posting. Callers run this before every post, and
     * creating a channel that already exists is allowed.
     */
    fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Moodleタスク通知",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Moodleの新規タスクと期限リマインダー"
            enableVibration(true)
        }
        context.getSystemService(Context.NOTIFICATION_SERVICE)
            .let { it as NotificationManager }
            .createNotificationChannel(channel)
    }

    fun notifyNewTasks(previousTasks: List<HubTask>, currentTasks: List<HubTask>) {
        val previousKeys = previousTasks.map { it.key }.toSet()
        val now = System.currentTimeMillis()
        // Keeps tasks that are not manual, not DONE, absent from the previous refresh and not
        // overdue. It takes the first five in list order, so with 7 new tasks the summary says
        // "5件".
        val newTasks = currentTasks
            .filter { task ->
                task.sourceType != "manual" &&
                    task.status != TaskStatus.DONE &&
                    task.key !in previousKeys &&
                    (task.dueAtMillis == null || task.dueAtMillis >= now)
            }
            .take(5)

        if (newTasks.isEmpty()) return
        ensureChannel()
        if (!canNotify()) return

        if (newTasks.size == 1) {
            val task = newTasks.first()
            showTaskNotification(
                id = notificationId("new:${task.key}"),
                title = "Moodle新規タスク",
                message = listOfNotNull(
                    displayTaskTitle(task),
                    task.courseTitle.ifBlank { null }
                ).joinToString(" / "),
                task = task
            )
        } else {
            // The summary id is seeded with the current time and is not tied to any task key, so
            // cancelTaskNotifications never removes it. No task is passed, so a tap opens the
            // tasks tab without selecting a task.
            showTaskNotification(
                notificationId("new:${System.currentTimeMillis()}"),
                "Moodle新規タスク ${newTasks.size}件",
                newTasks.joinToString("\n") { displayTaskTitle(it) }
            )
        }
    }

    /**
     * Cancels notifications for every task that is DONE in either list or that has no non-DONE
     * entry in currentTasks, which includes removed tasks.
     */
    fun clearInactiveTaskNotifications(previousTasks: List<HubTask>, currentTasks: List<HubTask>) {
        val todoKeys = currentTasks
            .filter { it.status != TaskStatus.DONE }
            .map { it.key }
            .toSet()

        (previousTasks + currentTasks)
            .filter { it.status == TaskStatus.DONE || it.key !in todoKeys }
            .forEach { cancelTaskNotifications(it) }
    }

    fun notifyDueReminders(tasks: List<HubTask>, nowMillis: Long = System.currentTimeMillis()) {
        ensureChannel()
        if (!canNotify()) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        tasks
            .filter { it.status == TaskStatus.DONE }
            .forEach { cancelTaskNotifications(it) }

        // Only open deadline tasks due within the next 36 hours are kept, soonest first, at most
        // five.
        val reminders = tasks
            .asSequence()
            .filter { it.status != TaskStatus.DONE }
            .filter { it.dueAtMillis != null }
            .filter { it.isMoodleDeadlineTask() }
            .filter { task ->
                val due = task.dueAtMillis ?: return@filter false
                due >= nowMillis && due - nowMillis <= REMINDER_WINDOW_MILLIS
            }
            .sortedBy { it.dueAtMillis }
            .take(5)

        reminders.forEach { task ->
            val due = task.dueAtMillis ?: return@forEach
            val bucket = reminderBucket(nowMillis, due) ?: return@forEach
            val reminderKey = "${task.key}:$bucket"
            // Skips the reminder if this task and bucket were already sent. The flag is written
            // only after posting, so a task moving from "tomorrow" to "hour" gets a second
            // reminder.
            if (prefs.getBoolean(reminderKey, false)) return@forEach

            val label = when (bucket) {
                "hour" -> "期限1時間前"
                "today" -> "今日まで"
                else -> "明日まで"
            }
            showTaskNotification(
                notificationId("due:$reminderKey"),
                label,
                "${displayTaskTitle(task)} / ${DateFormatter.format(Date(due))}",
                task
            )
            prefs.edit { putBoolean(reminderKey, true) }
        }
    }

    fun cancelTaskNotifications(task: HubTask) {
        val manager = NotificationManagerCompat.from(context)
        manager.cancel(notificationId("new:${task.key}"))
        listOf("hour", "today", "tomorrow").forEach { bucket ->
            manager.cancel(notificationId("due:${task.key}:$bucket"))
        }
    }

    private fun showTaskNotification(id: Int, title: String, message: String, task: HubTask? = null) {
        // CLEAR_TOP with SINGLE_TOP reuses an existing HubActivity instead of stacking a new one.
        // The extras tell it which tab and task to open.
        val tapIntent = Intent(context, HubActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_hub_tab", "tasks")
            task?.key?.let { putExtra("open_task_key", it) }
        }
        // Using the notification id as the request code gives each notification its own
        // PendingIntent. FLAG_UPDATE_CURRENT makes a repost replace the extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            id,
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_day)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // This repeats the API 33+ permission check, so notify is reached only while permission is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    private fun canNotify(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Worked example: now 20:00 and due 20:45 gives "hour". Due 23:00 on the same date gives
     * "today". Due 10:00 the next day is 14h away on a different date, so it gives "tomorrow".
     * Anything beyond 36h returns null.
     */
    private fun reminderBucket(nowMillis: Long, dueMillis: Long): String? {
        val diff = dueMillis - nowMillis
        if (diff <= HOUR_MILLIS) return "hour"
        if (isSameDay(nowMillis, dueMillis)) return "today"
        return if (diff <= REMINDER_WINDOW_MILLIS) "tomorrow" else null
    }

    private fun displayTaskTitle(task: HubTask): String {
        // Spaced variants are removed first so their leading space goes too, e.g. "課題1 の提出期限"
        // becomes "課題1".
        return task.title
            .replace(" の提出期限", "")
            .replace("の提出期限", "")
            .replace(" の受験可能期間の終了", "")
            .replace("の受験可能期間の終了", "")
            .replace(" の受験可能期間の開始", "")
            .replace("の受験可能期間の開始", "")
            .replace(" (アンケート終了)", "")
            .trim()
    }

    /**
     * Compares yyyyMMdd strings in the default time zone, so this is a calendar-date test, not a
     * 24-hour test.
     */
    private fun isSameDay(leftMillis: Long, rightMillis: Long): Boolean {
        val formatter = DayFormatter
        return formatter.format(Date(leftMillis)) == formatter.format(Date(rightMillis))
    }

    /**
     * A deterministic hash of the seed, offset by 2000, so the same task key and kind always map
     * to the same id.
     */
    private fun notificationId(seed: String): Int = 2000 + (seed.hashCode().absoluteValue % 100000)

    companion object {
        const val CHANNEL_ID = "wakayama_moodle_tasks"
        private const val PREFS_NAME = "wakayama_task_notifications"
        private const val HOUR_MILLIS = 60L * 60L * 1000L
        // 36 hours is both the reminder look-ahead and the upper limit of the "tomorrow" bucket.
        private const val REMINDER_WINDOW_MILLIS = 36L * HOUR_MILLIS
        private val DateFormatter = SimpleDateFormat("M/d H:mm", Locale.JAPAN)
        private val DayFormatter = SimpleDateFormat("yyyyMMdd", Locale.JAPAN)
    }
}
