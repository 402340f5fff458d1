/*
 * Merges a local backup JSON object onto a remote one and returns a fresh copy, leaving both
 * inputs unchanged. Local top-level values replace remote ones, while "preferences" entries merge
 * key by key, with local values winning.
 */
package com.example.wakayamaportal

import org.json.JSONObject

fun mergeBackupEnvelope(remote: JSONObject?, local: JSONObject): JSONObject {
    if (remote == null) {
        return JSONObject(local.toString())
    }
    val merged = JSONObject(remote.toString())
    val keysIter = local.keys()
    while (keysIter.hasNext()) {
        val key = keysIter.next()
        // Skipped here so the whole remote preferences object is not replaced by the local one.
        if (key == "preferences") {
            continue
        }
        merged.put(key, local.get(key))
    }
    val mergedPrefs = remote.optJSONObject("preferences")?.let { old -> JSONObject(old.toString()) } ?: JSONObject()
    val localPrefs = local.optJSONObject("preferences")
    if (localPrefs != null) {
        val pKeys = localPrefs.keys()
        while (pKeys.hasNext()) {
            val pKey = pKeys.next()
            mergedPrefs.put(pKey, localPrefs.get(pKey))
        }
    }
    merged.put("preferences", mergedPrefs)
    return merged
}
