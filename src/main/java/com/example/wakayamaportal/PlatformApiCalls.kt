/*
 * Provides static wrappers that create a MediaRecorder or NotificationChannel and put a
 * LectureRecordingService in the foreground. The non-empty wrappers pass their arguments straight
 * to the platform call.
 */
package com.example.wakayamaportal

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import android.media.MediaRecorder
import com.example.wakayamaportal.study.LectureRecordingService

object PlatformApiCalls {
    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun noOpOverload() {
    }

    @JvmStatic
    fun createMediaRecorder(context: Context): MediaRecorder {
        // This Context-taking constructor needs API level 31 or higher.
        return MediaRecorder(context)
    }

    @JvmStatic
    fun startForeground(localService: LectureRecordingService, id: Int, notification: Notification, foregroundServiceType: Int) {
        // The three-argument form with a service type needs API level 29 or higher.
        localService.startForeground(id, notification, foregroundServiceType)
    }

    @JvmStatic
    fun createNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }
}
