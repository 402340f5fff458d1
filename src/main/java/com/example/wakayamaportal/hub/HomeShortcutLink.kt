/*
 * Pairs an id and label with an optional shortcut destination and a URL that defaults to empty.
 */
package com.example.wakayamaportal.hub

import org.json.JSONObject

data class HomeShortcutLink(val id: String, val label: String, val target: HomeShortcut? = null, val url: String = "") {
    /**
     * Stores the enum's name, not its label; a null target is written as JSONObject.NULL, so the
     * key is still present.
     */
    fun json(): JSONObject = JSONObject().put("id", id).put("label", label).put("target", target?.name ?: JSONObject.NULL).put("url", url)
}
