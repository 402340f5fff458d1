/*
 * IllegalStateException carrying a numeric status code and a string error code.
 */
package com.example.wakayamaportal.hub

class PremiumAccessException(
    val statusCode: Int,
    val errorCode: String,
    message: String,
) : IllegalStateException(message)
