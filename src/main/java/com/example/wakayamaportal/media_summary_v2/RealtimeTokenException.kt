package com.example.wakayamaportal.media_summary_v2

/**
 * The relay refused a realtime token. code is the raw reason (for example premium_required) and
 * the message is the text shown to the user.
 */
class RealtimeTokenException(
    val code: String,
    message: String
) : IllegalStateException(message)
