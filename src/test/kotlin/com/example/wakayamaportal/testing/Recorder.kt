package com.example.wakayamaportal.testing

import android.app.Application
import android.content.ComponentName
import com.example.wakayamaportal.study.LectureRecordingService
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * What a phone gives the lecture recorder and Robolectric does not: the system would create and bind
 * the recording service, so Robolectric is told which binder to hand out; and the "microphone" gives
 * a 440 Hz tone, delivered ten times faster than real time.
 */
fun connectRecorder(context: Application): LectureRecordingService {
    val service = Robolectric.buildService(LectureRecordingService::class.java).create().get()
    shadowOf(context).setComponentNameAndServiceForBindService(
        ComponentName(context, LectureRecordingService::class.java),
        service.onBind(LectureRecordingService.createIntent(context)),
    )
    var sample = 0L
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            Thread.sleep(sizeInBytes / 320L)
            for (i in 0 until sizeInBytes / 2) {
                val value = (sin(2 * Math.PI * 440 * sample++ / 16_000) * 12_000).toInt()
                audioData[offsetInBytes + 2 * i] = value.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (value shr 8).toByte()
            }
            return sizeInBytes
        }
    })
    return service
}
