/*
 * Stores and reads the visual theme choice in one private SharedPreferences file. Loads build a
 * CustomThemeConfig from stored strings and a float, using the default for each missing key and
 * the whole default when normalization rejects the result. Saves go through saveThemeSelection,
 * which writes while holding a lock on the prefs object and commits synchronously. If the write
 * fails, it writes back the earlier value of each key it touched.
 */
package com.example.wakayamaportal.ui.theme

import android.content.Context
import android.content.SharedPreferences

const val PelbeNixThemePreferenceKey = "visual_theme"
const val CustomThemeMainColorKey = "custom_theme_main_color"
const val CustomThemeBackgroundTintKey = "custom_theme_background_tint"
const val CustomThemeBackgroundImageKey = "custom_theme_background_image"
const val CustomThemeBackgroundDimKey = "custom_theme_background_dim"
/**
 * Every key that a custom theme save may write; the rollback snapshot covers exactly these.
 */
val PelbeNixThemePreferenceKeys = setOf(
    PelbeNixThemePreferenceKey,
    CustomThemeMainColorKey,
    CustomThemeBackgroundTintKey,
    CustomThemeBackgroundImageKey,
    CustomThemeBackgroundDimKey
)

fun pelbeNixThemePreferences(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences("wakayama_hub_ui", Context.MODE_PRIVATE)

fun loadCustomThemeConfig(context: Context): CustomThemeConfig =
    loadCustomThemeConfig(pelbeNixThemePreferences(context))

/**
 * Locking on prefs keeps a read from interleaving with saveThemeSelection's write and rollback on
 * the same object; the monitor is reentrant, so the nested call from loadPelbeNixThemeSelection
 * does not block.
 */
fun loadCustomThemeConfig(prefs: SharedPreferences): CustomThemeConfig = synchronized(prefs) {
    normalizeCustomThemeConfig(
        CustomThemeConfig(
            mainColorHex = prefs.stringOrNull(CustomThemeMainColorKey)
                ?: defaultCustomThemeConfig.mainColorHex,
            backgroundTintHex = prefs.stringOrNull(CustomThemeBackgroundTintKey)
                ?: defaultCustomThemeConfig.backgroundTintHex,
            backgroundImage = prefs.stringOrNull(CustomThemeBackgroundImageKey),
            backgroundImageDim = (prefs.all[CustomThemeBackgroundDimKey] as? Float)
                ?: defaultCustomThemeConfig.backgroundImageDim
        )
    ) ?: defaultCustomThemeConfig
}

fun loadPelbeNixThemeSelection(prefs: SharedPreferences): PelbeNixThemeSelection = synchronized(prefs) {
    PelbeNixThemeSelection(
        id = resolvePelbeNixThemeId(prefs.stringOrNull(PelbeNixThemePreferenceKey)),
        customConfig = loadCustomThemeConfig(prefs)
    )
}

fun savePelbeNixTheme(context: Context, themeId: String): Boolean =
    savePelbeNixTheme(pelbeNixThemePreferences(context), themeId)

fun savePelbeNixTheme(prefs: SharedPreferences, themeId: String): Boolean {
    // Only ids found among the built-in definitions are accepted; an unknown id returns false and
    // nothing is written.
    val builtInTheme = pelbeNixThemeDefinitions.firstOrNull { it.id == themeId } ?: return false
    // Passing null limits the write to the theme key, so stored custom values remain for a later
    // switch back to custom.
    return saveThemeSelection(prefs, builtInTheme.id, custom = null)
}

fun saveCustomTheme(context: Context, config: CustomThemeConfig): Boolean {
    return commitThemeBackground(context, config) { normalized ->
        saveCustomTheme(pelbeNixThemePreferences(context), normalized)
    }
}

fun saveCustomTheme(prefs: SharedPreferences, config: CustomThemeConfig): Boolean {
    // A config that normalization rejects is not saved, and the call reports false.
    val normalized = normalizeCustomThemeConfig(config) ?: return false
    return saveThemeSelection(prefs, "custom", normalized)
}

/**
 * getString throws ClassCastException when the key holds a non-string value; that case is read as
 * absent, like a missing key.
 */
private fun SharedPreferences.stringOrNull(key: String): String? =
    try {
        getString(key, null)
    } catch (e: ClassCastException) {
        null
    }

private fun saveThemeSelection(
    prefs: SharedPreferences,
    themeId: String,
    custom: CustomThemeConfig?
): Boolean {
    return synchronized(prefs) {
        val affectedKeys = if (custom == null) {
            setOf(PelbeNixThemePreferenceKey)
        } else {
            PelbeNixThemePreferenceKeys
        }
        // The snapshot is taken before editing; a key absent here is removed again on rollback
        // through the else branch.
        val rollback = prefs.all.filterKeys(affectedKeys::contains)
        val editor = prefs.edit()
            .putString(PelbeNixThemePreferenceKey, themeId)
        if (custom != null) {
            editor
                .putString(CustomThemeMainColorKey, custom.mainColorHex)
                .putString(CustomThemeBackgroundTintKey, custom.backgroundTintHex)
                .putFloat(CustomThemeBackgroundDimKey, custom.backgroundImageDim)
            // A null image removes the key instead of storing null, so a later load reads it as
            // absent.
            if (custom.backgroundImage == null) {
                editor.remove(CustomThemeBackgroundImageKey)
            } else {
                editor.putString(CustomThemeBackgroundImageKey, custom.backgroundImage)
            }
        }
        val committed = try {
            // commit is synchronous, and its Boolean decides whether rollback runs; an exception
            // counts as failure.
            editor.commit()
        } catch (e: RuntimeException) {
            false
        }
        if (!committed) {
            // Restore the previous values of the touched keys after a failed write.
            val rollbackEditor = prefs.edit()
            affectedKeys.forEach { key ->
                when (val value = rollback[key]) {
                    is String -> rollbackEditor.putString(key, value)
                    is Int -> rollbackEditor.putInt(key, value)
                    is Long -> rollbackEditor.putLong(key, value)
                    is Float -> rollbackEditor.putFloat(key, value)
                    is Boolean -> rollbackEditor.putBoolean(key, value)
                    is Set<*> -> rollbackEditor.putStringSet(
                        key,
                        value.filterIsInstance<String>().toSet()
                    )
                    else -> rollbackEditor.remove(key)
                }
            }
            try {
                // A failure of the rollback itself is swallowed, and the method still returns
                // false.
                rollbackEditor.commit()
            } catch (e: RuntimeException) {
            }
        }
        committed
    }
}
