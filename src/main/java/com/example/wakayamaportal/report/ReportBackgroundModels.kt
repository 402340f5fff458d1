/*
 * Null-tolerant JSONArray helpers reading every element as a string or object, empty for null.
 */
package com.example.wakayamaportal.report

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray?.strings(): List<String> = this?.let { (0 until it.length()).map(it::getString) }.orEmpty()

fun JSONArray?.objects(): List<JSONObject> = this?.let { (0 until it.length()).map(it::getJSONObject) }.orEmpty()
