/*
 * Finishes a password reset with the entered email, code and new password, then passes the
 * returned session to onSignedIn so the caller's callbacks receive the signed-in account.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.wakayamaportal.account.SupabaseAccountService
import com.example.wakayamaportal.account.PelbeNixAccountSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun completePasswordResetAndSignIn(context: Context, email: MutableState<String>, code: MutableState<String>, password: MutableState<String>, onSessionChanged: (PelbeNixAccountSession?) -> Unit, onAccountProfileReady: (String) -> Unit) {
    // The service call runs on the IO dispatcher; if it throws, onSignedIn is never reached.
    val session = withContext(Dispatchers.IO) { SupabaseAccountService(context).completePasswordReset(email.value, code.value, password.value) }
    onSignedIn(context, session, onSessionChanged, onAccountProfileReady)
}
