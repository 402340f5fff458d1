/*
 * Fetches the account profile through a new SupabaseAccountService without switching to the IO
 * dispatcher itself.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import com.example.wakayamaportal.account.SupabaseAccountService
import com.example.wakayamaportal.account.PelbeNixAccountProfile

suspend fun loadAccountProfile(context: Context): PelbeNixAccountProfile? = SupabaseAccountService(context).loadProfile()
