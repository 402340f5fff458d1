/*
 * Builds, checks and applies a version-1 JSON backup of on-device settings: the personal calendar
 * document, phone preferences and the home shortcut strings. create reads each source and nests it
 * under its own key. validate parses every section present without touching live storage. restore
 * calls validate first, so an exception from any section's parse stops it before anything is
 * written.
 */
package com.example.wakayamaportal.storage

import android.content.Context

import com.example.wakayamaportal.calendar.CalendarStore
import com.example.wakayamaportal.hub.HomeShortcutPreferences
import com.example.wakayamaportal.hub.decodeShortcutLinks

import java.io.File

import kotlin.text.Charsets

import org.json.JSONObject

object FeatureDeviceBackup {

    fun create(context: Context): JSONObject {
        val root = JSONObject().put("version", 1)
        // The calendar key is only added when the document database file already exists, so a
        // device without it exports no calendar section.
        if (context.getDatabasePath("feature_documents_v1.db").exists()) {
            val personal = CalendarStore(FeatureDocumentDatabase.get(context).document("calendar-personal"))
            root.put("calendar", JSONObject(personal.backupBytes().toString(Charsets.UTF_8)))
        }
        root.put("phonePreferences", JSONObject(PhonePreferences(context).backup()))
        val shortcuts = context.getSharedPreferences(
            "pelbenix_home_shortcuts",
            Context.MODE_PRIVATE
        )
        val config = shortcuts.getString("config", null)
        val items = shortcuts.getString("items", null)
        // Checks that the stored shortcut data decodes before it is exported.
        decodeShortcutLinks(config, items)
        // Absent strings are stored as JSON null so both keys stay present; restore turns them
        // back into null through nullable().
        root.put(
            "shortcuts",
            JSONObject()
                .put("config", config ?: JSONObject.NULL)
                .put("items", items ?: JSONObject.NULL)
        )
        return root
    }

    fun validate(context: Context, json: JSONObject) {
        require(json.getInt("version") == 1) { "未対応の端末用バックアップです。" }
        json.optJSONObject("phonePreferences")?.let { PhonePreferences.parse(it.toString()) }
        json.optJSONObject("calendar")?.let {
            // Parsing goes through a file under the cache directory instead of the live calendar
            // document.
            CalendarStore(File(context.cacheDir, "calendar-backup-validation"))
                .parseBackup(it.toString())
        }
        json.optJSONObject("shortcuts")?.let {
            decodeShortcutLinks(it.nullable("config"), it.nullable("items"))
        }
    }

    fun restore(context: Context, json: JSONObject) {
        validate(context, json)
        json.optJSONObject("phonePreferences")?.let { PhonePreferences(context).restore(it.toString()) }
        json.optJSONObject("calendar")?.let {
            val store = CalendarStore(FeatureDocumentDatabase.get(context).document("calendar-personal"))
            store.restoreFromBackup(store.parseBackup(it.toString()))
        }
        json.optJSONObject("shortcuts")?.let {
            val restored = HomeShortcutPreferences.restore(
                context.getSharedPreferences("pelbenix_home_shortcuts", Context.MODE_PRIVATE),
                it.nullable("config"),
                it.nullable("items")
            )
            // A false result is turned into an exception so callers see it like a parse failure.
            if (!restored) error("リンク設定の復元を完了できませんでした。")
        }
    }

    /**
     * Both a JSON null and a missing key give null, since isNull is true for either.
     */
    private fun JSONObject.nullable(key: String): String? = if (isNull(key)) null else getString(key)
}
