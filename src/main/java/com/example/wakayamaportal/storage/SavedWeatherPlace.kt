/*
 * Holds one saved weather place, validates its fields, and builds the JSON object that
 * PhonePreferences stores and reads back through placeFromJson.
 */
package com.example.wakayamaportal.storage

import org.json.JSONObject

data class SavedWeatherPlace(val name: String, val detail: String, val latitude: Double, val longitude: Double) {
    fun validate() {
        // Detail may be empty while name must not be blank; latitude 91.0 or longitude -180.5
        // fails.
        require(name.isNotBlank() && name.length <= 120 && detail.length <= 240 && latitude.isFinite() && latitude in -90.0..90.0 && longitude.isFinite() && longitude in -180.0..180.0) {
            "地点の情報を確認してください。"
        }
    }

    fun json(): JSONObject = JSONObject()
        .put("name", name)
        .put("detail", detail)
        .put("latitude", latitude)
        .put("longitude", longitude)
}
