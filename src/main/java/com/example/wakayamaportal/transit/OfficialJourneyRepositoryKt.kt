/*
 * Downloads a response body from one HTTPS host with timeouts, no redirects and a size cap, and
 * checks a route against a short train-type preference phrase. The preference check accepts every
 * route unless the phrase is one of the known "only this train type" forms.
 */
@file:JvmName("OfficialJourneyRepositoryKt")

package com.example.wakayamaportal.transit

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

internal fun fetchOfficialJourney(url: String): ByteArray {
    val uri = URI(url)
    // Any other scheme or host fails here before a connection is opened.
    require(uri.scheme == "https" && uri.host == "kensaku.nankai.co.jp")
    val connection = (URL(url).openConnection() as HttpURLConnection)
    connection.connectTimeout = 8_000
    connection.readTimeout = 12_000
    // With redirects off, a 3xx reply is outside 200..299 and fails the check below.
    connection.instanceFollowRedirects = false
    connection.setRequestProperty(
        "User-Agent",
        "PelbeNix Android official Nankai journey validator/1.0"
    )
    try {
        check(connection.responseCode in 200..299) { "公式ダイヤ検索へ接続できませんでした。HTTP ${connection.responseCode}" }
        return connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val chunk = ByteArray(8192)
            while (true) {
                val count = input.read(chunk)
                if (count < 0) break
                // The check runs before each write, so the buffer never grows past 4,000,000
                // bytes.
                check(output.size() + count <= 4_000_000) { "公式ダイヤ検索の応答が大きすぎます。" }
                output.write(chunk, 0, count)
            }
            output.toByteArray()
        }
    } finally {
        // Runs even when the check or a read throws.
        connection.disconnect()
    }
}

internal fun matchesOfficialPreference(route: TransitRoutePreview, preference: String): Boolean {
    // Removes both ASCII and full-width spaces before matching.
    val normalized = preference.replace(" ", "").replace("　", "")
    val sonly = normalized in setOf("サザンのみ", "サザンだけ", "サザン限定", "特急サザンのみ")
    val localonly = normalized in setOf("普通のみ", "普通だけ", "普通限定", "各駅停車のみ")
    if (!sonly && !localonly) return true
    // Without this, all() on an empty list would return true and accept a route that has no steps.
    if (route.steps.isEmpty()) return false
    return route.steps.all {
        if (sonly) {
            it.trainType.contains("サザン")
        } else {
            it.trainType.contains("普通") || it.trainType.contains("各駅停車")
        }
    }
}
