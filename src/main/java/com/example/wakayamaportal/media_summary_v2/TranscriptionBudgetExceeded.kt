/*
 * Exception for an oversized audio section; holds the maximum duration in milliseconds.
 */
package com.example.wakayamaportal.media_summary_v2

class TranscriptionBudgetExceeded(val maxDurationMs: Long) : IllegalStateException(
    "この音声区間は送信上限を超えています。音声は保持しています。短い区間に分けてから再試行してください。"
)
