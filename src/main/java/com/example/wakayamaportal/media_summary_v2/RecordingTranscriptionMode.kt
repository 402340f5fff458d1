/*
 * Defines the three transcription modes, each with its API string, display labels, description and
 * premium flag. clampForPlan lowers a mode the plan does not allow, and fromApiValue maps a stored
 * string back to a mode.
 */
package com.example.wakayamaportal.media_summary_v2

/**
 * ユーザーが選ぶ文字起こしモード。
 *
 * - [REALTIME]: 話した内容をその場で文字起こし（プレミアム限定、許可がなければ通常へ降格）
 * - [BATCH]: 5分ごとにまとめて送信して文字起こし
 * - [OFF]: 録音のみ保存し、要約時に文字起こし
 */
enum class RecordingTranscriptionMode(
    val apiValue: String,
    val label: String,
    val shortLabel: String,
    val description: String,
    val premiumOnly: Boolean = false
) {
    REALTIME(
        apiValue = "realtime",
        label = "リアルタイム",
        shortLabel = "リアルタイム",
        description = "話した内容をその場で文字起こし（プレミアム）",
        premiumOnly = true
    ),
    BATCH(
        apiValue = "batch",
        label = "通常（5分ごと）",
        shortLabel = "通常（5分）",
        description = "5分ごとにまとめてAIへ送信して文字起こし",
        premiumOnly = false
    ),
    OFF(
        apiValue = "off",
        label = "なし",
        shortLabel = "なし",
        description = "録音のみ保存し、要約時に文字起こし",
        premiumOnly = false
    );

    /**
     * Only REALTIME is premium-only, so without permission it becomes BATCH and the other modes
     * stay unchanged.
     */
    fun clampForPlan(realtimeAllowed: Boolean): RecordingTranscriptionMode =
        if (premiumOnly && !realtimeAllowed) BATCH else this

    companion object {
        fun fromApiValue(raw: String?, fallback: RecordingTranscriptionMode): RecordingTranscriptionMode {
            val key = raw.orEmpty().trim().lowercase()
            // Matches either the API value or the enum name, ignoring case and surrounding spaces,
            // so " Batch " gives BATCH. Null, blank or unknown input returns fallback.
            return entries.firstOrNull { it.apiValue == key || it.name.equals(key, ignoreCase = true) }
                ?: fallback
        }
    }
}
