/*
 * Returns the bus GTFS feed bytes. It reuses the cached file while that file is under a day old,
 * and otherwise downloads, checks and atomically saves a fresh copy. If the download fails, a
 * readable cached copy is returned instead and usingSaved is set. One lock shared by all instances
 * serializes these steps.
 */
package com.example.wakayamaportal.transit

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * 公式の定義済みダウンロードURLのみを固定応答サイズつきで取得し、原子置換で保存する。
 */
internal class BusFeedCache(context: Context) {
    private val file = AtomicFile(File(context.cacheDir, "wakayama-bus-gtfs.zip"))
    var usingSaved = false
        private set

    fun load(): ByteArray {
        return synchronized(lock) {
            val cached = runCatching {
                file.openRead().use { input ->
                    input.readGtfsBytes(20_000_000)
                }
            }.getOrNull()
            val cacheAge = System.currentTimeMillis() - file.baseFile.lastModified()
            // Age must fall in 0..86,400,000 ms, so a file written two hours ago (age 7,200,000)
            // is returned without any network call.
            if (cached != null && cacheAge in 0L..86_400_000L) return cached

            try {
                val connection = URL("https://loc.bus-vision.jp/gtfs/wakayama/gtfsFeed")
                    .openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 20_000
                // A redirect status is outside 200..299, so it fails and falls back to the cache.
                connection.instanceFollowRedirects = false
                val bytes = try {
                    val code = connection.responseCode
                    if (code !in 200..299) error("バスの公式時刻データを取得できませんでした。")
                    connection.inputStream.use { it.readGtfsBytes(20_000_000) }
                } finally {
                    connection.disconnect()
                }
                // A ZIP starts with "PK", so anything else is rejected before the cached file is
                // touched.
                if (bytes.size <= 4 || bytes[0] != 'P'.code.toByte() || bytes[1] != 'K'.code.toByte()) {
                    throw IllegalArgumentException("バスの公式時刻データの形式を確認できませんでした。")
                }
                val output = file.startWrite()
                try {
                    output.write(bytes)
                    file.finishWrite(output)
                } catch (error: Exception) {
                    file.failWrite(output)
                    throw error
                }
                usingSaved = false
                bytes
            } catch (failure: Exception) {
                // Any failure, including the status error, yields the stale cache and only
                // propagates when no cache was readable.
                if (cached == null) throw failure
                usingSaved = true
                cached
            }
        }
    }

    companion object {
        private val lock = Any()
    }
}
