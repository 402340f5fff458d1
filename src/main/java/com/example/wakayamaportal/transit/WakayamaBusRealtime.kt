/*
 * Fetches one realtime feed over HTTP with fixed timeouts and no redirects or caching. It reads
 * the body through readGtfsBytes with a 4,000,000 limit.
 */
package com.example.wakayamaportal.transit

import java.net.HttpURLConnection
import java.net.URL

internal fun downloadRealtimeFeed(url: String): ByteArray {
    val connection = URL(url).openConnection() as HttpURLConnection
    return try {
        connection.connectTimeout = 8_000
        connection.readTimeout = 10_000
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        val status = connection.responseCode
        // Any status outside 2xx throws IllegalStateException, including a redirect, since
        // redirects are not followed.
        if (status !in 200..299) error("和歌山バスの位置情報を取得できませんでした。")
        connection.inputStream.use { it.readGtfsBytes(4_000_000) }
    } finally {
        // Runs on both success and failure, so the connection is always released.
        connection.disconnect()
    }
}
