/*
 * Verifies the entered signup code for the email on the IO dispatcher, then passes the resulting
 * session and both callbacks to onSignedIn.
 */
package com.example.wakayamaportal.hub

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.wakayamaportal.account.PelbeNixAccountSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifyCodeAndFinish(
    context: Context,
    onSessionChanged: (PelbeNixAccountSession?) -> Unit,
    onAccountProfileReady: (String) -> Unit,
    email: MutableState<String>,
    code: MutableState<String>,
) {
    // If verification throws, onSignedIn is not reached and the exception propagates to the
    // caller.
    val session = withContext(Dispatchers.IO) { verifySignupCodeSession(context, email, code) }
    onSignedIn(context, session, onSessionChanged, onAccountProfileReady)
}
