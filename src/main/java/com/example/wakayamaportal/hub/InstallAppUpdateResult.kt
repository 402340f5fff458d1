/*
 * Downloads the given update and opens the installer with the application context, turning any
 * thrown exception into a failed Result instead of throwing.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import com.example.wakayamaportal.update.AppUpdateInfo
import com.example.wakayamaportal.update.AppUpdateManager

internal suspend fun installAppUpdateResult(
    context: Context,
    info: AppUpdateInfo,
): Result<String> = runCatching {
    AppUpdateManager.downloadAndOpenInstaller(context.applicationContext, info)
}
