/*
 * Signs out by clearing stored account state on the IO dispatcher, then dropping the session and
 * profile and returning the panel to sign-in mode.
 */
package com.example.wakayamaportal.hub

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.wakayamaportal.account.PelbeNixAccountProfile
import com.example.wakayamaportal.account.PelbeNixAccountSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun signOutPelbeNixAccount(
    onSessionChanged: (PelbeNixAccountSession?) -> Unit,
    context: Context,
    profileState: MutableState<PelbeNixAccountProfile?>,
    modeState: MutableState<AccountPanelMode>,
) {
    withContext(Dispatchers.IO) {
        clearLocalAccountState(context = context)
    }
    // Reached only after local clearing finishes; if it throws, the session, profile and mode stay
    // as they were.
    onSessionChanged(null)
    profileState.value = null
    modeState.value = AccountPanelMode.SIGN_IN
}
