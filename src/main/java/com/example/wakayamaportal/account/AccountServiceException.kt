/*
 * Error carrying an HTTP-style status code, an error code and a message.
 */
package com.example.wakayamaportal.account

class AccountServiceException(
    val statusCode: Int,
    val errorCode: String,
    override val message: String
) : RuntimeException(message)
