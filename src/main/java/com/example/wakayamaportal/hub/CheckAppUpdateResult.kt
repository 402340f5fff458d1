/*
 * Runs the update check with the application context and turns any thrown exception into a failed
 * Result instead of throwing.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import com.example.wakayamaportal.update.AppUpdateInfo
import com.example.wakayamaportal.update.AppUpdateManager

internal suspend fun checkAppUpdateResult(context: Context): Result<AppUpdateInfo?> = runCatching {
    AppUpdateManager.checkForUpdate(context.applicationContext)
}
