/*
 * Binds to LectureRecordingService, holds its instance and calls onChanged when it connects or
 * drops; close undoes a bind the system accepted.
 */
package com.example.wakayamaportal.study

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder

internal class RecordingServiceConnection(
    private val context: Context,
    private val onChanged: () -> Unit
) : ServiceConnection {

    var service: LectureRecordingService? = null
        private set

    private var requested = false

    fun bind() {
        if (requested) return
        // A refused bind leaves requested false, so close skips unbinding and bind can retry.
        requested = context.bindService(
            LectureRecordingService.createIntent(context),
            this,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // A binder of any other type leaves service null, yet onChanged still fires.
        service = (binder as? LectureRecordingService.LocalBinder)?.service()
        onChanged()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
        onChanged()
    }

    fun close() {
        if (requested) {
            context.unbindService(this)
        }
        requested = false
        service = null
    }
}
