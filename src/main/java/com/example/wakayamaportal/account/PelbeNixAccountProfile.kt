/*
 * Account profile built from a server JSON object, with every field kept as a string.
 */
package com.example.wakayamaportal.account

import org.json.JSONObject

data class PelbeNixAccountProfile(
    val userId: String,
    val primaryEmail: String,
    val verifiedStudentId: String,
    val universityEmail: String,
    val universityVerifiedAt: String,
    val legacyBackupClaimedAt: String
) {
    /**
     * True for any non-blank timestamp; its format is never checked.
     */
    val legacyBackupClaimed: Boolean
        get() = legacyBackupClaimedAt.isNotBlank()

    companion object {
        // optString returns an empty string for a missing key, so absent fields become blank
        // instead of failing the parse.
        fun fromJson(source: JSONObject): PelbeNixAccountProfile = PelbeNixAccountProfile(
            userId = source.optString("user_id"),
            primaryEmail = source.optString("primary_email"),
            verifiedStudentId = source.optString("student_id"),
            universityEmail = source.optString("university_email"),
            universityVerifiedAt = source.optString("university_verified_at"),
            legacyBackupClaimedAt = source.optString("legacy_backup_claimed_at")
        )
    }
}
