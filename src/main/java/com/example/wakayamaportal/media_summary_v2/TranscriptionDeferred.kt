/*
 * Defines an exception that carries a transcription reason code and, when constructed, turns it
 * into a Japanese user-facing message.
 */
package com.example.wakayamaportal.media_summary_v2

/**
 * The raw code stays on the reason property, so callers can branch on the code instead of parsing
 * the message. Several codes share one message (for example "paused" and "maintenance_pause").
 * Matching is exact and case-sensitive, so "Paused" or any unlisted code gets the generic fallback
 * message about waiting on API quota or a status check, with the audio kept.
 */
class TranscriptionDeferred(
    val reason: String
) : IllegalStateException(
    when (reason) {
        "paused", "maintenance_pause" -> "サーバー側で新しい音声送信を停止しています。APIへは送信していません。設定の切替が必要です。"
        "managed_journal_missing" -> "要求IDの保存ファイルが見つかりません。既存要求の記録は保持し、新しい要求としての再送を停止しています。保存記録の復元・照合が必要です。"
        "retry_limit" -> "この要求の再試行回数の上限に達しました。保存済み要求の状態を確認してください。"
        "wait_limit", "exhausted", "retry_or_wait_limit" -> "この要求の待機・再試行の上限に達しました。APIの利用枠超過とは限りません。保存済み要求の状態を確認してください。"
        "daily_quota", "daily_limit" -> "日次利用枠などの上限に達しました。管理者による利用枠の確認待ちです。音声は保存されています。"
        "central_unavailable" -> "文字起こしサーバーに接続できないため、確認を停止しました。音声・保存本文・要求IDを保持しています。接続設定を確認してください。"
        "upstream_rejected" -> "Geminiが要求を受け付けませんでした。モデル・権限・送信設定を確認してください。自動再送は停止しています。"
        "result_expired", "result_deleted_or_expired" -> "中央の結果本文は削除済みです。端末の保存本文を確認してください。重複防止のため再送しません。"
        "legacy_partial_requires_reconciliation" -> "旧版で送信済みの区間は処理結果が不明なため、自動再送を停止しました。音声と保存済み本文は保持しています。"
        "recovery_protocol_required" -> "この区間の自動復旧にはサーバー更新が必要です。音声と保存済み本文を保持しています。"
        "operator_closed_unknown", "resolved_unknown" -> "管理者が結果不明要求を終了しました。同じ要求は再送しません。保存本文・音声を確認してください。"
        "upstream_transcript_missing" -> "Geminiから応答がありましたが、文字起こし本文を取得できませんでした。保存済み区間と音声を保持し、重複防止のため自動再送を停止しています。"
        "unclassified_quota", "unknown", "upstream_outcome_unknown" -> "上流の処理結果を確認できません。重複防止のため再送を保留しています。"
        "together_rejected" -> "復旧用の文字起こし要求が受け付けられませんでした。音声と保存済み本文を保持しています。接続設定を確認してください。"
        else -> "API利用枠待ち／処理状態の確認待ちです。音声は保存されています。"
    }
)
