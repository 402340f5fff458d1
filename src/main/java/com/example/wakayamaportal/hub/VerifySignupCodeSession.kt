/*
 * Passes the current email and code values to a new SupabaseAccountService's verifySignupCode and
 * returns its session; verifyCodeAndFinish calls this on Dispatchers.IO.
 */
package com.example.wakayamaportal.hub

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.wakayamaportal.account.SupabaseAccountService
import com.example.wakayamaportal.account.PelbeNixAccountSession

internal fun verifySignupCodeSession(
    context: Context,
    email: MutableState<String>,
    code: MutableState<String>,
): PelbeNixAccountSession = SupabaseAccountService(context).verifySignupCode(email.value, code.value)
