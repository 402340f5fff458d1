/*
 * Builds and posts notifications for summary jobs on one low-importance channel. Every public
 * entry point goes through build, which creates the channel when needed and sets ongoing and
 * auto-cancel as opposites. Only the show methods post, through post, which checks the
 * notification permission. Ids come from notificationId, so showing or cancelling with the same
 * key acts on the same notification.
 */
package com.example.wakayamaportal.media_summary_v2

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.wakayamaportal.R
import com.example.wakayamaportal.study.StudyNotesActivity

/**
 * 音声要約の進行・完了通知。通知IDはキー（ジョブIDなど）から決まるので、同じキーの表示は置き換わる。
 */
class MediaSummaryNotificationHelper(context: Context) {
    /**
     * Application context, so the helper does not keep an Activity alive.
     */
    private val context = context.applicationContext

    /** 完了・失敗の通知。noteId があればタップで学習ノートを開く。 */
    fun show(taskTitle: String, message: String, noteId: String? = null, requestId: String) {
        post(requestId, build(taskTitle, message, ongoing = false, noteId = noteId))
    }

    fun show(title: String, message: String, tag: String, ongoing: Boolean = false) {
        post(tag, build(title, message, ongoing = ongoing, noteId = null))
    }

    fun buildNotification(taskTitle: String, message: String, requestId: String, ongoing: Boolean): Notification =
        build(taskTitle, message, ongoing = ongoing, noteId = null)

    /**
     * canCancel is inverted, so a cancellable job gets a dismissible, auto-cancelling
     * notification.
     */
    fun buildNotification(title: String, message: String, canCancel: Boolean, key: String): Notification =
        build(title, message, ongoing = !canCancel, noteId = null)

    /**
     * Clears the sign bit and sets 0x1000, giving a positive id of at least 4096. For example, a
     * hash of 5 becomes 0x1005 and a hash of -1 becomes 0x7fffffff. Distinct keys can still map to
     * the same id.
     */
    fun notificationId(key: String): Int = (key.hashCode() and 0x7fffffff) or 0x1000

    fun cancel(key: String) {
        NotificationManagerCompat.from(context).cancel(notificationId(key))
    }

    private fun build(title: String, message: String, ongoing: Boolean, noteId: String?): Notification {
        ensureChannel()
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_day)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setOnlyAlertOnce(true)
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
        // The note id also supplies the PendingIntent request code through notificationId, so each
        // note gets its own intent, and FLAG_UPDATE_CURRENT refreshes the extras for the same
        // note.
        if (noteId != null) {
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context,
                    notificationId(noteId),
                    StudyNotesActivity.createIntent(context, noteId),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }
        return builder.build()
    }

    private fun post(key: String, notification: Notification) {
        // Without the permission on Android 13+ the notification is skipped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        NotificationManagerCompat.from(context).notify(notificationId(key), notification)
    }

    private fun ensureChannel() {
        // Channels exist only from API 26. Repeating the call with the same id keeps the existing
        // channel, so calling this on every build does not add channels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "音声要約", NotificationManager.IMPORTANCE_LOW)
        )
    }

    companion object {
        private const val CHANNEL_ID = "media_summary_v2"
    }
}
