/*
 * Keeps phone-level settings as one JSON document reached through a FeatureDocumentAccess: a
 * weather mode, an optional saved place, and colors stored under string keys. Every read and write
 * runs inside access.transaction and re-parses the stored text with parse, so invalid stored data
 * makes the call throw instead of being returned. Writers that take an expected value compare it
 * with what is stored first, so a change made elsewhere after the caller's read is rejected rather
 * than overwritten.
 */
package com.example.wakayamaportal.storage

import android.content.Context
import org.json.JSONObject

/**
 * Allowed colors as ARGB longs; saveColor and parse reject any stored color not among these
 * values.
 */
val subjectColorPalette = linkedMapOf(
    "青" to 0xFF25639BL,
    "緑" to 0xFF276C50L,
    "橙" to 0xFF9B4E16L,
    "紫" to 0xFF73509BL,
    "赤" to 0xFFA03E50L,
    "青緑" to 0xFF226C73L,
)

class PhonePreferences(private val access: FeatureDocumentAccess) {
    constructor(context: Context) : this(FeatureDocumentDatabase.get(context).document("phone-preferences"))

    // With nothing stored, this returns the defaults, version 1 with an empty colors object.
    fun backup(): String = access.transaction { current, _ -> parse(current).toString() }

    fun restore(raw: String) {
        // Validates first so a malformed backup throws before anything is saved; the raw text
        // itself, not a re-serialized copy, is stored.
        parse(raw)
        access.transaction { _, save -> save(raw) }
    }

    fun weatherMode(): String = access.transaction { current, _ ->
        parse(current).optString("weatherMode", "CURRENT").also { require(it in setOf("CURRENT", "CAMPUS", "SAVED")) }
    }

    fun saveWeatherMode(mode: String) {
        access.transaction { current, save ->
            require(mode in setOf("CURRENT", "CAMPUS", "SAVED"))
            val saved = parse(current)
            saved.put("weatherMode", mode)
            save(saved.toString())
        }
    }

    fun place(): SavedWeatherPlace? = access.transaction { current, _ ->
        parse(current).optJSONObject("place")?.let(::placeFromJson)
    }

    fun savePlace(expected: SavedWeatherPlace?, next: SavedWeatherPlace?) {
        access.transaction { current, save ->
            val saved = parse(current)
            // Refuse to overwrite a place that was changed elsewhere since it was read.
            val actual = saved.optJSONObject("place")?.let(::placeFromJson)
            // An expected value of null matches only when no place is stored.
            check(actual == expected) { "別の画面で地点が変わりました。開き直してください。" }
            next?.validate()
            if (next == null) saved.remove("place") else saved.put("place", next.json())
            // Clearing the place sets mode CAMPUS and setting one sets SAVED, so this write keeps
            // the mode in step with the place.
            saved.put("weatherMode", if (next == null) "CAMPUS" else "SAVED")
            save(saved.toString())
        }
    }

    fun colors(): Map<String, Long> = access.transaction { current, _ ->
        parse(current).getJSONObject("colors").let { json -> json.keys().asSequence().associateWith(json::getLong) }
    }

    fun saveColor(key: String, expected: Long?, next: Long?) {
        access.transaction { current, save ->
            require(key.isNotBlank() && key.length <= 500)
            require(next == null || next in subjectColorPalette.values)
            val saved = parse(current)
            val colors = saved.getJSONObject("colors")
            // A missing key reads as null, so an expected value of null requires the key to be
            // absent; next null deletes it.
            check((if (colors.has(key)) colors.getLong(key) else null) == expected) { "科目色が別の画面で変わりました。開き直してください。" }
            if (next == null) colors.remove(key) else colors.put(key, next)
            save(saved.toString())
        }
    }

    companion object {
        /** Reads the stored preferences, or defaults when nothing is stored, and validates them. */
        fun parse(raw: String?): JSONObject {
            // Null raw yields defaults; a non-null string that is not JSON makes the JSONObject
            // constructor throw.
            val saved = raw?.let(::JSONObject) ?: JSONObject().put("version", 1).put("colors", JSONObject())
            require(saved.getInt("version") == 1) { "未対応の端末設定です。保存データは保持しています。" }
            require(!saved.has("place") || saved.get("place") is JSONObject) { "地点の保存形式を読み取れません。" }
            // The result is discarded; the call only runs the validation inside placeFromJson.
            saved.optJSONObject("place")?.let(::placeFromJson)
            require(saved.optString("weatherMode", "CURRENT") in setOf("CURRENT", "CAMPUS", "SAVED"))
            val colors = saved.getJSONObject("colors")
            colors.keys().forEach { require(colors.getLong(it) in subjectColorPalette.values) }
            return saved
        }

        fun placeFromJson(json: JSONObject) = SavedWeatherPlace(
            json.getString("name"),
            json.getString("detail"),
            json.getDouble("latitude"),
            json.getDouble("longitude"),
        ).also(SavedWeatherPlace::validate)
    }
}
