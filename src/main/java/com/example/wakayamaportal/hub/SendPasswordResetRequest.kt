/*
 * Requests a password reset for the entered email on the IO dispatcher, then switches the account
 * panel into RESET mode.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.wakayamaportal.account.SupabaseAccountService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendPasswordResetRequest(context: Context, email: MutableState<String>, mode: MutableState<AccountPanelMode>) {
    withContext(Dispatchers.IO) { SupabaseAccountService(context).requestPasswordReset(email.value) }
    // Reached only if the request did not throw, so a failed request leaves the panel mode
    // unchanged.
    mode.value = AccountPanelMode.RESET
}
