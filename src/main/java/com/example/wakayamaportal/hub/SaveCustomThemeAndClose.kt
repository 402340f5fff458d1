/*
 * Writes the custom theme on the IO dispatcher; on success it hides the keyboard and calls
 * onSaved, and otherwise it sets saveError.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.example.wakayamaportal.ui.theme.CustomThemeConfig
import com.example.wakayamaportal.ui.theme.saveCustomTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCustomThemeAndClose(
    keyboard: SoftwareKeyboardController?,
    onSaved: () -> Unit,
    context: Context,
    config: CustomThemeConfig,
    saveError: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    try {
        // Any failure while writing the theme counts as "not saved".
        val saved =
            withContext(Dispatchers.IO) {
                // getOrDefault(false) sends both a thrown exception and a false return to the
                // error branch.
                runCatching { saveCustomTheme(context, config) }.getOrDefault(false)
            }
        if (saved) {
            keyboard?.hide()
            onSaved()
        } else {
            saveError.value = true
        }
    } finally {
        // Also runs on cancellation, so the saving flag never stays true.
        saving.value = false
    }
}
