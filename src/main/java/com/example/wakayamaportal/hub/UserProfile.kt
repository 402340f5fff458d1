/*
 * Holds a stored profile and derives display and backup-readiness values from its raw strings.
 */
package com.example.wakayamaportal.hub

data class UserProfile(
    val studentId: String,
    val nickname: String,
    val backupKeyHash: String
) {
    /**
     * A blank or whitespace-only nickname yields the fixed default name.
     */
    val displayName: String
        get() = nickname.trim().ifBlank { "あなた" }

    val cloudBackupReady: Boolean
        get() = backupKeyHash.isNotBlank()
}
