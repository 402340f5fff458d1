/*
 * Groups an account's user ID, bearer token and email together.
 */
package com.example.wakayamaportal.hub

class PremiumAccountIdentity(
    val userId: String,
    val bearerToken: String,
    val email: String,
)
