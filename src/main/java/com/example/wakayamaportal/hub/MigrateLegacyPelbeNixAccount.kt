/*
 * Moves a signed-in user's legacy data to their account. It picks a student ID, claims and
 * restores the backup on the IO dispatcher, then updates Compose state and calls the callbacks.
 * Nothing is caught here, so a failure leaves the PIN and the migration flag unchanged.
 */
package com.example.wakayamaportal.hub

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.wakayamaportal.account.UniversityEmailIdentity
import com.example.wakayamaportal.account.PelbeNixAccountProfile
import com.example.wakayamaportal.account.PelbeNixAccountSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun migrateLegacyPelbeNixAccount(
    session: PelbeNixAccountSession,
    onAccountProfileReady: (String) -> Unit,
    onBackupRestored: () -> Unit,
    profileState: MutableState<PelbeNixAccountProfile?>,
    context: Context,
    legacyPinState: MutableState<String>,
    showLegacyMigrationState: MutableState<Boolean>,
) {
    // Prefers the profile's verified ID, falls back to one derived from the session email, and
    // throws IllegalStateException if both are null.
    val studentId = profileState.value?.verifiedStudentId
        ?: UniversityEmailIdentity.studentIdFromEmail(session.email)
        ?: error("確認済み学籍番号を取得できませんでした。")
    val profile = withContext(Dispatchers.IO) {
        claimLegacyBackupForAccount(
            context = context,
            studentId = studentId,
            legacyPin = legacyPinState,
        )
    }
    // Runs back on the caller's context after withContext returns, so the state is written there,
    // not on an IO thread.
    profileState.value = profile
    legacyPinState.value = ""
    showLegacyMigrationState.value = false
    onAccountProfileReady(profile.verifiedStudentId)
    onBackupRestored()
}
