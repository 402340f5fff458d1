/*
 * Carries the HTTP status and server error code alongside a readable message.
 */
package com.example.wakayamaportal.media_summary_v2

class AiApiException(
    val statusCode: Int,
    val errorCode: String,
    message: String
) : IllegalStateException(message)
