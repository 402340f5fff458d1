/*
 * Callback taking a theme id that hands it, together with the captured scope, saving flag and
 * context, to selectOnboardingTheme.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SelectOnboardingThemeCallback(
    private val scope: CoroutineScope,
    private val themeSaving: MutableState<Boolean>,
    private val context: Context
) : (String) -> Unit {
    override fun invoke(themeId: String) {
        selectOnboardingTheme(scope, themeSaving, context, themeId)
    }
}
