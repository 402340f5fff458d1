/*
 * Asks the account service to resend the signup code to the email currently entered, running the
 * call on the IO dispatcher.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.wakayamaportal.account.SupabaseAccountService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun resendSignupCode(context: Context, email: MutableState<String>) {
    withContext(Dispatchers.IO) { SupabaseAccountService(context).resendSignupCode(email.value) }
}
