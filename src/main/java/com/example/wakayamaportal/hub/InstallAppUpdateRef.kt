/*
 * Adapts installAppUpdate into an (AppUpdateInfo) -> Unit value that holds the coroutine scope,
 * both mutable UI states and the context, then forwards them with the info given on each call.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.wakayamaportal.update.AppUpdateInfo
import kotlinx.coroutines.CoroutineScope

internal class InstallAppUpdateRef(
    private val appUpdateScope: CoroutineScope,
    private val appUpdateInstalling: MutableState<Boolean>,
    private val appUpdateStatus: MutableState<String>,
    private val context: Context,
) : (AppUpdateInfo) -> Unit {
    override fun invoke(info: AppUpdateInfo) {
        // Each call reuses the same stored state holders, so repeated calls share one installing
        // flag and one status text.
        installAppUpdate(
            appUpdateScope = appUpdateScope,
            appUpdateInstalling = appUpdateInstalling,
            appUpdateStatus = appUpdateStatus,
            context = context,
            info = info,
        )
    }
}
