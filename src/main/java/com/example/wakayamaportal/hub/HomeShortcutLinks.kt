/*
 * Validates, serialises and parses the ordered list of home shortcut links, where each link either
 * targets a built-in HomeShortcut or carries a web URL. Encoding checks the links and writes
 * versioned JSON. Decoding falls back to the legacy list of names and by default repeats the
 * encoder's checks.
 */
package com.example.wakayamaportal.hub

import java.net.URI
import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

fun validateShortcutUrl(value: String): String {
    val url = value.trim()
    // The trimmed URL must be 1 to 4096 characters long with no whitespace or control characters.
    require(url.length in 1..4096 && url.none { it.isWhitespace() || it.isISOControl() }) { "URLを正しく入力してください。" }
    val uri = runCatching { URI(url) }.getOrNull()
    // An unparseable URI becomes null and fails the scheme test, and URLs with user info are
    // rejected.
    require(uri?.scheme?.lowercase(Locale.ROOT) in setOf("https", "http") && !uri?.host.isNullOrBlank() && uri?.userInfo == null) { "httpまたはhttpsのWeb URLを入力してください。" }
    return url
}

fun defaultShortcutLinks(): List<HomeShortcutLink> = defaultHomeShortcuts.map { HomeShortcutLink(it.name, it.label, it) }

fun encodeShortcutLinks(items: List<HomeShortcutLink>): String {
    require(items.map { it.id }.distinct().size == items.size) { "機能のIDが重複しています。" }
    // URLs are checked only for links without a built-in target.
    items.forEach { require(it.label.isNotBlank() && it.label.length <= 80) { "表示名は1〜80文字で入力してください。" }; if (it.target == null) validateShortcutUrl(it.url) }
    return JSONObject().put("version", 1).put("items", JSONArray(items.map(HomeShortcutLink::json))).toString()
}

fun decodeShortcutLinks(config: String?, legacy: String?, validate: Boolean = true): List<HomeShortcutLink> {
    if (config == null) return decodeHomeShortcuts(legacy).map { HomeShortcutLink(it.name, it.label, it) }
    val root = JSONObject(config)
    if (root.getInt("version") != 1) throw IllegalArgumentException("未対応の設定です。元の記録を保持しています。")
    val array = root.getJSONArray("items")
    val items = buildList { repeat(array.length()) { i ->
        val entry = array.getJSONObject(i); val name = if (entry.isNull("target")) null else entry.getString("target")
        val target = name?.let { raw -> HomeShortcut.entries.firstOrNull { it.name == raw } }
        // Entries naming an unknown target are dropped, while a null target keeps the entry as a
        // URL link.
        if (name == null || target != null) add(HomeShortcutLink(entry.getString("id"), entry.getString("label"), target, entry.optString("url")))
    } }
    // The encoded string is discarded; the call is made only to throw on invalid items.
    if (validate) encodeShortcutLinks(items)
    return items
}
fun newShortcutLink(label: String, url: String) = HomeShortcutLink(UUID.randomUUID().toString(), label.trim(), url = validateShortcutUrl(url))
/**
 * An out-of-range index or target returns an unchanged copy.
 */
fun List<HomeShortcutLink>.moveLink(index: Int, delta: Int): List<HomeShortcutLink> = toMutableList().also { list -> val target = index + delta; if (index in list.indices && target in list.indices) list.add(target, list.removeAt(index)) }
