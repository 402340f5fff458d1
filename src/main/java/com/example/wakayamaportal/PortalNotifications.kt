/*
 * Builds and posts high-priority news notifications for MainActivity. Tapping one reopens the
 * activity with bulletinFlowPath as its "open_url" extra. On API 26+, createNotificationChannel
 * must run before showNotification, because the system drops notifications posted to a channel
 * that does not exist.
 */
package com.example.wakayamaportal

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

class PortalNotifications(
    private val activity: MainActivity,
    private val bulletinFlowPath: String,
) : ContextWrapper(activity) {
    private val channelId = "wakayama_news"
    /**
     * Increases by one for each notification posted, so notifications stack instead of replacing
     * one another. It starts again at 1000 for each new instance.
     */
    private var notifId = 1000

    fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(channelId, "お知らせ通知", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "和歌山大学ポータルの新着お知らせ"
                enableVibration(true)
            }
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(ch)
        }
    }

    fun showNotification(title: String, message: String, unreadCount: Int = 0) {
        // On API 33+, if POST_NOTIFICATIONS has not been granted, the method returns without
        // posting anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) return
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("open_url", bulletinFlowPath)
            putExtra("open_raw_bulletin", true)
            // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity at the top of
            // the task instead of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Every notification uses request code 0, so they all share one PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its extras, and FLAG_IMMUTABLE is required on API 31+.
        val pi = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setNumber(unreadCount)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .build()

        NotificationManagerCompat.from(this).notify(notifId++, notification)
    }
}
