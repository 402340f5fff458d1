package com.example.wakayamaportal.hub

import android.content.SharedPreferences

/**
 * Reads and writes the config and legacy keys together under one lock. Save commits only if both
 * stored values still equal the pair the caller read, and restore writes back a pair, removing any
 * key whose value is null.
 */
object HomeShortcutPreferences { private val lock = Any(); fun read(prefs: SharedPreferences) = synchronized(lock) { prefs.getString("config", null) to prefs.getString("items", null) }
    fun save(prefs: SharedPreferences, expected: Pair<String?, String?>, config: String, legacy: String) = synchronized(lock) {
        if (read(prefs) != expected) throw IllegalStateException("別の画面で設定が変わりました。入力は保持しています。閉じて最新の設定から編集し直してください。")
        prefs.edit().putString("config", config).putString("items", legacy).commit() }
    fun restore(prefs: SharedPreferences, config: String?, legacy: String?) = synchronized(lock) {
        prefs.edit().apply { if (config == null) remove("config") else putString("config", config); if (legacy == null) remove("items") else putString("items", legacy) }.commit() }
}
