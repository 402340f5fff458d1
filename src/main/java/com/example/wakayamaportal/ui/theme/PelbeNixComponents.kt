/*
 * Reads the stored theme selection from SharedPreferences and turns it into theme colors, either
 * as a one-time read or as Compose state that stays current, and draws a card in the active
 * theme's style. rememberPelbeNixTheme holds the loaded selection in mutable state, refreshes it
 * on preference changes and on each resume, and rebuilds colors only when that state changes.
 * PelbeNixCard takes its colors from LocalPelbeNixTheme, not from these loaders.
 */
package com.example.wakayamaportal.ui.theme

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Reads the stored selection once; unlike rememberPelbeNixTheme it does not follow later changes.
 */
fun loadPelbeNixTheme(context: Context): PelbeNixThemeColors =
    loadPelbeNixThemeSelection(pelbeNixThemePreferences(context)).let { pelbeNixThemeById(it.id, it.customConfig) }

@Composable
fun rememberPelbeNixThemeId(): String = rememberPelbeNixTheme().id

@Composable
fun rememberPelbeNixTheme(): PelbeNixThemeColors {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val preferences = remember(context) { pelbeNixThemePreferences(context) }
    // The first load happens during composition, so the first frame already shows the stored theme
    // rather than waiting for the effect to run.
    val selection = remember(preferences) { mutableStateOf(loadPelbeNixThemeSelection(preferences)) }
    // Keyed on preferences and owner, so a new context or lifecycle owner removes the old listener
    // and observer before new ones are registered.
    DisposableEffect(preferences, owner) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key in pelbeNixThemePreferenceKeys) {
                selection.value = loadPelbeNixThemeSelection(preferences)
            }
        }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                selection.value = loadPelbeNixThemeSelection(preferences)
            }
        }
        // SharedPreferences keeps listeners only weakly, so the local reference captured for
        // onDispose is what keeps this one alive.
        preferences.registerOnSharedPreferenceChangeListener(listener)
        owner.lifecycle.addObserver(observer)
        // Reading again after registering catches a change made between the initial load and the
        // registration.
        selection.value = loadPelbeNixThemeSelection(preferences)
        onDispose {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
            owner.lifecycle.removeObserver(observer)
        }
    }
    // mutableStateOf compares values structurally by default, so an equal reloaded selection does
    // not trigger a rebuild of the colors.
    return remember(selection.value) { selection.value.let { pelbeNixThemeById(it.id, it.customConfig) } }
}

/**
 * テーマ色に沿ったカード。デスク系テーマでは角のない面・硬い影・インク色の枠線で描く。
 */
@Composable
fun PelbeNixCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val theme = LocalPelbeNixTheme.current
    val desk = theme.isDesk
    val cardShape = if (desk) RectangleShape else RoundedCornerShape(14.dp)
    val cardModifier = modifier
        .fillMaxWidth()
        .then(if (desk) Modifier.padding(end = 3.dp, bottom = 3.dp).deskHardShadow(3.dp) else Modifier)
    Surface(
        modifier = cardModifier.then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = cardShape,
        color = theme.surface,
        contentColor = theme.primary,
        border = if (desk) BorderStroke(deskLine, deskInk) else BorderStroke(1.dp, theme.border.copy(alpha = 0.85f)),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            content()
        }
    }
}
