/*
 * Persists the chosen mode in a private SharedPreferences file and reads it back within what the
 * plan allows. load reads the string mode key first, then the legacy boolean key, then falls back
 * to a default chosen by the plan. save writes both keys.
 */
package com.example.wakayamaportal.media_summary_v2

import android.content.Context
import androidx.core.content.edit

/**
 * 文字起こしモード設定（会員権限と連動）。
 */
object RecordingTranscriptionPreferences {
    private const val PrefsName = "recording-ai"
    private const val KeyMode = "transcription-mode"

    // 旧キー（移行用）
    private const val LegacyKeyLive = "live-transcription"

    /**
     * A stored "realtime" with realtimeAllowed false is clamped to BATCH, and an unknown stored
     * string falls back to the plan default.
     */
    fun load(context: Context, realtimeAllowed: Boolean): RecordingTranscriptionMode {
        val prefs = context.applicationContext.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
        val stored = prefs.getString(KeyMode, null)
        if (!stored.isNullOrBlank()) {
            val fallback = if (realtimeAllowed) {
                RecordingTranscriptionMode.REALTIME
            } else {
                RecordingTranscriptionMode.BATCH
            }
            return RecordingTranscriptionMode.fromApiValue(stored, fallback).clampForPlan(realtimeAllowed)
        }

        // 旧バージョンからの移行（未設定時）
        if (prefs.contains(LegacyKeyLive)) {
            // A legacy true becomes REALTIME or BATCH depending on the plan, and a legacy false
            // becomes OFF. These results are not passed through clampForPlan.
            return if (prefs.getBoolean(LegacyKeyLive, false)) {
                if (realtimeAllowed) RecordingTranscriptionMode.REALTIME
                else RecordingTranscriptionMode.BATCH
            } else {
                RecordingTranscriptionMode.OFF
            }
        }

        // With neither key present, the default follows the plan.
        return if (realtimeAllowed) RecordingTranscriptionMode.REALTIME
        else RecordingTranscriptionMode.BATCH
    }

    fun save(context: Context, mode: RecordingTranscriptionMode) {
        context.applicationContext
            .getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
            .edit {
                putString(KeyMode, mode.apiValue)
                // The legacy flag is true for REALTIME and BATCH and false for OFF. Since the mode
                // key is written alongside it, load reads that key first and does not consult this
                // flag.
                putBoolean(LegacyKeyLive, mode != RecordingTranscriptionMode.OFF)
            }
    }
}
