package com.example.wakayamaportal.ui.theme

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

internal const val PelbeNixFontPreferenceKey = "font_family"
internal const val PelbeNixTextSizePreferenceKey = "text_size"

/**
 * The desk theme always uses BIZ_UD, but the saved font is left unchanged, so it returns when the
 * theme changes.
 */
fun effectivePelbeNixFont(font: PelbeNixFont, theme: PelbeNixThemeColors): PelbeNixFont =
    if (theme.isDesk) PelbeNixFont.BIZ_UD else font

fun loadEffectivePelbeNixFont(context: Context): PelbeNixFont =
    effectivePelbeNixFont(loadPelbeNixFont(context), loadPelbeNixTheme(context))

/**
 * Resolve a persisted text-size id to a [PelbeNixTextSize]. Unknown (stale /
 * corrupt / absent) ids fall back to STANDARD so the UI always renders sane
 * text size.
 */
internal fun resolvePelbeNixTextSize(value: Any?): PelbeNixTextSize =
    PelbeNixTextSize.entries.firstOrNull { it.id == value } ?: PelbeNixTextSize.STANDARD

fun loadPelbeNixTextSize(context: Context): PelbeNixTextSize {
    val prefs = pelbeNixFontPreferences(context)
    // Reading through `all` means a non-String value under this key resolves to STANDARD instead
    // of throwing.
    val raw = prefs.all[PelbeNixTextSizePreferenceKey]
    return resolvePelbeNixTextSize(raw)
}

fun savePelbeNixTextSize(context: Context, size: PelbeNixTextSize): Boolean {
    return saveAppearanceString(context, PelbeNixTextSizePreferenceKey, size.id)
}

/**
 * Font and text size share this one private file. Using the application context means callers may
 * pass an Activity without the preferences holding it.
 */
fun pelbeNixFontPreferences(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences("wakayama_hub_ui", Context.MODE_PRIVATE)

/**
 * Resolve a persisted id to a [PelbeNixFont]. Unknown or missing ids fall back
 * to [PelbeNixFont.PLEX_SANS_JP].
 */
internal fun resolvePelbeNixFont(id: String?): PelbeNixFont =
    PelbeNixFont.entries.firstOrNull { it.id == id } ?: PelbeNixFont.PLEX_SANS_JP

/** Synchronous load of the persisted font. */
fun loadPelbeNixFont(context: Context): PelbeNixFont {
    val prefs = pelbeNixFontPreferences(context)
    // A non-String value becomes null here and falls back to PLEX_SANS_JP.
    return resolvePelbeNixFont(prefs.all[PelbeNixFontPreferenceKey] as? String)
}

/** Commits [value] under [key]; if the commit fails, the previous value is written back. */
private fun saveAppearanceString(context: Context, key: String, value: String?): Boolean {
    val prefs = pelbeNixFontPreferences(context)
    synchronized(prefs) {
        // Reading the old value and committing inside one lock on the shared instance stops two
        // saves through this helper from interleaving. The captured value lets a failed commit be
        // restored with its original type.
        val previous = prefs.all[key]
        if (prefs.edit().putString(key, value).commit()) return true
        val rollback = prefs.edit()
        when (previous) {
            is String -> rollback.putString(key, previous)
            is Int -> rollback.putInt(key, previous)
            is Long -> rollback.putLong(key, previous)
            is Float -> rollback.putFloat(key, previous)
            is Boolean -> rollback.putBoolean(key, previous)
            is Set<*> -> rollback.putStringSet(key, previous.filterIsInstance<String>().toSet())
            else -> rollback.remove(key)
        }
        rollback.commit()
        // Returns false even when the rollback commits, because the requested value was not
        // stored.
        return false
    }
}

/** Synchronously persists the chosen font; returns true only when durable. */
fun savePelbeNixFont(context: Context, font: PelbeNixFont): Boolean {
    return saveAppearanceString(context, PelbeNixFontPreferenceKey, font.id)
}

/**
 * Observe the persisted Hub font id and keep the returned value live as it
 * changes.
 */
@Composable
fun rememberPelbeNixFont(): PelbeNixFont {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val prefs = remember(context) { pelbeNixFontPreferences(context) }
    // The synchronous first load gives the first frame the stored font.
    var font by remember(prefs) { mutableStateOf(loadPelbeNixFont(context)) }

    DisposableEffect(prefs, lifecycleOwner) {
        fun reload() {
            font = resolvePelbeNixFont(prefs.all[PelbeNixFontPreferenceKey] as? String)
        }

        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == PelbeNixFontPreferenceKey) {
                reload()
            }
        }
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                reload()
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Close the composition/preference-listener gap without polling.
        reload()
        onDispose {
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        }
    }

    return font
}

/**
 * Observe the persisted global text-size tier and keep the returned value live
 * as it changes. Same SharedPreferences listener pattern as [rememberPelbeNixFont].
 */
@Composable
fun rememberPelbeNixTextSize(): PelbeNixTextSize {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val prefs = remember(context) { pelbeNixFontPreferences(context) }
    var size by remember(prefs) { mutableStateOf(loadPelbeNixTextSize(context)) }

    DisposableEffect(prefs, lifecycleOwner) {
        fun reload() {
            size = resolvePelbeNixTextSize(prefs.all[PelbeNixTextSizePreferenceKey])
        }

        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == PelbeNixTextSizePreferenceKey) {
                reload()
            }
        }
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                reload()
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Close the composition/preference-listener gap without polling.
        reload()
        onDispose {
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        }
    }

    return size
}
