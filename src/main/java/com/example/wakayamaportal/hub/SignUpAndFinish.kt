/*
 * Registers an account from the entered email and password, then branches on the result: it either
 * finishes sign-in or moves the panel to code verification.
 */
package com.example.wakayamaportal.hub

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.wakayamaportal.account.AccountSignupResult
import com.example.wakayamaportal.account.PelbeNixAccountSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun signUpAndFinish(
    context: Context,
    onSessionChanged: (PelbeNixAccountSession?) -> Unit,
    onAccountProfileReady: (String) -> Unit,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    email: MutableState<String>,
    status: MutableState<String>,
    mode: MutableState<AccountPanelMode>,
) {
    // The passwords are compared before any service call; if they differ, require throws
    // IllegalArgumentException with this message and no state changes.
    require(password.value == confirmPassword.value) {
        "確認用パスワードが一致しません。"
    }
    when (val result = withContext(Dispatchers.IO) { signUpWithPassword(context, email, password) }) {
        is AccountSignupResult.SignedIn -> {
            onSignedIn(context, result.session, onSessionChanged, onAccountProfileReady)
            status.value = "登録してログインしました。"
        }
        is AccountSignupResult.ConfirmationRequired -> {
            // The email field is overwritten with the address the result reports, so
            // verifySignupCodeSession later reads that address.
            email.value = result.email
            mode.value = AccountPanelMode.VERIFY
            status.value = "確認コードを大学メールへ送りました。"
        }
    }
}
