package com.example.wakayamaportal.hub

import android.content.Context
import com.example.wakayamaportal.account.SupabaseAccountService

suspend fun signOutAccount(context: Context) {
    // Each call builds a fresh service instance from the given context.
    SupabaseAccountService(context).signOut()
}

/**
 * Signs out on the server (best effort) and clears the stored session on this device.
 */
internal fun clearLocalAccountState(context: Context) {
    SupabaseAccountService(context).signOut()
}
