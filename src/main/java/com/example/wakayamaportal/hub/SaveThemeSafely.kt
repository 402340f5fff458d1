/*
 * Saves the chosen theme and turns any thrown error into false, so callers only ever get a Boolean
 * result.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import com.example.wakayamaportal.ui.theme.savePelbeNixTheme

internal suspend fun saveThemeSafely(context: Context, themeId: String): Boolean {
    return try {
        savePelbeNixTheme(context, themeId)
    } catch (error: Throwable) {
        false
    }
}
