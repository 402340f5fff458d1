/*
 * Wraps selectVisualTheme as a (String) -> Unit value that holds the scope, the saving flag and
 * the context, and passes each theme id it is called with.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SelectVisualThemeRef(
    private val appUpdateScope: CoroutineScope,
    private val themeSaving: MutableState<Boolean>,
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(themeId: String) {
        // The scope stored as appUpdateScope is passed on under the same parameter name.
        selectVisualTheme(
            appUpdateScope = appUpdateScope,
            themeSaving = themeSaving,
            context = context,
            themeId = themeId,
        )
    }
}
