/*
 * Suspends on AppBackupManager's per-account cloud backup check and returns its string result as
 * is.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import com.example.wakayamaportal.AppBackupManager

internal suspend fun checkCloudBackupSavedAt(context: Context): String {
    return AppBackupManager.checkCloudBackupForAccount(context)
}
