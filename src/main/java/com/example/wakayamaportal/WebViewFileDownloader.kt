/*
 * Fetches a URL over HttpURLConnection using the user agent, referer and cookies passed in, and
 * streams the body into the public Downloads folder. On Android Q and later it inserts a pending
 * MediaStore Downloads entry, copies the data into it and then clears the pending flag. On older
 * versions it writes a File directly and returns a null URI. The MIME type and name come from the
 * response headers first, falling back to the caller's values. Any failure throws, removing a
 * partly written entry or file when the copy itself fails.
 */
package com.example.wakayamaportal

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.URLUtil
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class WebViewFileDownloader(context: Context) {
    /**
     * Holds the application context, so the downloader keeps no reference to the caller's Activity
     * or other short-lived context.
     */
    private val appContext = context.applicationContext

    /**
     * Performs blocking network and disk I/O on the calling thread and reports every failure by
     * throwing.
     */
    fun downloadToPublicDownloads(
        url: String,
        userAgent: String?,
        referer: String,
        cookieHeader: String?,
        contentDisposition: String?,
        mimeType: String?,
        initialFileName: String
    ): WebViewDownloadResult {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            // Waits at most 20 s for the connection and 60 s between reads.
            connectTimeout = 20_000
            readTimeout = 60_000
            requestMethod = "GET"
            if (!userAgent.isNullOrBlank()) setRequestProperty("User-Agent", userAgent)
            if (referer.isNotBlank()) setRequestProperty("Referer", referer)
            // A non-null cookie header is sent as given, while a blank user agent or referer is
            // left out.
            cookieHeader?.let { setRequestProperty("Cookie", it) }
        }

        connection.connect()
        val code = connection.responseCode
        // Any status outside 2xx, for example 404, ends with "download failed: HTTP 404".
        if (code !in 200..299) {
            connection.disconnect()
            throw IllegalStateException("download failed: HTTP $code")
        }

        // Parameters are dropped, so "application/pdf; charset=x" gives "application/pdf"; with no
        // header the caller's type is used, then "application/octet-stream".
        val resolvedMimeType = connection.contentType
            ?.substringBefore(";")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: mimeType
            ?: "application/octet-stream"
        // The server's Content-Disposition takes precedence over the one passed in, and a blank
        // guess falls back to initialFileName before sanitizing.
        val fileName = sanitizeFileName(
            URLUtil.guessFileName(
                url,
                connection.getHeaderField("Content-Disposition") ?: contentDisposition,
                resolvedMimeType
            ).ifBlank { initialFileName }
        )

        val savedUri = connection.inputStream.use { input ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = appContext.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                    put(MediaStore.Downloads.MIME_TYPE, resolvedMimeType)
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    // IS_PENDING 1 keeps the entry hidden from other apps until the copy finishes.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw IllegalStateException("download uri is null")
                try {
                    resolver.openOutputStream(uri)?.use { output ->
                        input.copyTo(output)
                    } ?: throw IllegalStateException("download stream is null")
                    // Clearing first means the update changes only the pending flag.
                    values.clear()
                    values.put(MediaStore.Downloads.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                    uri
                } catch (error: Exception) {
                    // Remove the incomplete entry before rethrowing
                    resolver.delete(uri, null, null)
                    throw error
                }
            } else {
                val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!directory.exists()) directory.mkdirs()
                // An existing file with the same name is overwritten.
                val file = File(directory, fileName)
                try {
                    file.outputStream().use { output ->
                        input.copyTo(output)
                    }
                } catch (error: Exception) {
                    // Remove the incomplete file before rethrowing
                    file.delete()
                    throw error
                }
                null
            }
        }

        connection.disconnect()
        return WebViewDownloadResult(fileName = fileName, uri = savedUri, mimeType = resolvedMimeType)
    }

    companion object {
        /**
         * A blank name becomes "download", each of \ / : * ? " < > | becomes "_", and the result
         * is cut to 120 characters; for example "a/b:c.pdf" becomes "a_b_c.pdf".
         */
        fun sanitizeFileName(fileName: String): String {
            val base = fileName.ifBlank { "download" }
            return base.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(120)
        }
    }
}
