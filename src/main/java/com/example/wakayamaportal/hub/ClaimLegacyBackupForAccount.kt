/*
 * Claims the legacy backup for a student ID with the PIN's current value, then restores that
 * account's cloud backup and returns the claimed profile.
 */
package com.example.wakayamaportal.hub

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.wakayamaportal.AppBackupManager
import com.example.wakayamaportal.account.SupabaseAccountService
import com.example.wakayamaportal.account.PelbeNixAccountProfile

internal fun claimLegacyBackupForAccount(
    context: Context,
    studentId: String,
    legacyPin: MutableState<String>,
): PelbeNixAccountProfile {
    val profile = SupabaseAccountService(context)
        .claimLegacyBackup(
            studentId,
            legacyPin.value,
        )
    // Runs only after the claim returns; if claimLegacyBackup throws, no restore happens.
    AppBackupManager.restoreCloudBackupForAccount(context)
    return profile
}
