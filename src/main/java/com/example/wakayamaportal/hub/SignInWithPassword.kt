/*
 * Reads the current email and password values and passes them to a new SupabaseAccountService's
 * signIn, returning its session; signInAndFinish calls this on Dispatchers.IO.
 */
package com.example.wakayamaportal.hub

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.wakayamaportal.account.SupabaseAccountService
import com.example.wakayamaportal.account.PelbeNixAccountSession

internal fun signInWithPassword(
    context: Context,
    email: MutableState<String>,
    password: MutableState<String>,
): PelbeNixAccountSession = SupabaseAccountService(context).signIn(email.value, password.value)
