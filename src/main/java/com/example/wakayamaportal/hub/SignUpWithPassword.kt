/*
 * Passes the current email and password values to a new SupabaseAccountService's signUp and
 * returns its AccountSignupResult, which signUpAndFinish branches on.
 */
package com.example.wakayamaportal.hub

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.wakayamaportal.account.AccountSignupResult
import com.example.wakayamaportal.account.SupabaseAccountService

internal fun signUpWithPassword(
    context: Context,
    email: MutableState<String>,
    password: MutableState<String>,
): AccountSignupResult = SupabaseAccountService(context).signUp(email.value, password.value)
