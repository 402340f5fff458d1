/*
 * Wraps a preference listener as a Compose disposable result that unregisters the listener from
 * prefs when disposed.
 */
package com.example.wakayamaportal.hub

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

class HomeShortcutsCardDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() = prefs.unregisterOnSharedPreferenceChangeListener(listener)
}
