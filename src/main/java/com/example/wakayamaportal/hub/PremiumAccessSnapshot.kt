/*
 * Pairs a premium access state with the account user ID it belongs to.
 */
package com.example.wakayamaportal.hub

data class PremiumAccessSnapshot(
    val accountUserId: String,
    val state: PremiumAccessState,
)
