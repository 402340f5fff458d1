/*
 * Keeps the campus web session alive from outside the WebView by sending a background GET with
 * stored or WebView cookies. pingAsync starts a new thread with the application context. ping
 * skips the request when no cookie is available. On a 2xx or 3xx reply, it copies Set-Cookie
 * headers into CookieManager, flushes it and records the URL with CampusSessionStore.save.
 */
package com.example.wakayamaportal

import android.content.Context
import android.webkit.CookieManager
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * WebView 外からセッションを維持するための ping。
 */
object CampusSessionKeepAlive {
    fun pingAsync(context: Context, url: String = "https://kmags.wakayama-u.ac.jp/campusweb/campussmart.do?page=main") {
        val app = context.applicationContext
        Thread {
            ping(app, url)
        }.start()
    }

    private fun ping(context: Context, url: String) {
        var connection: HttpsURLConnection? = null
        // Exceptions are swallowed so a failed ping stays on its own thread.
        runCatching {
            val cookie = CampusSessionStore.cookieForRequest(context)
                ?: CookieManager.getInstance().getCookie(url)
                ?: return
            if (cookie.isBlank()) return
            connection = (URL(url).openConnection() as HttpsURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 10_000
                // A 3xx reply is kept rather than followed and counts as success below.
                instanceFollowRedirects = false
                setRequestProperty("Cookie", cookie)
                setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/133.0.0.0 Mobile Safari/537.36"
                )
            }
            val code = connection!!.responseCode
            // The body is closed unread, and when an error reply has no input stream, the error
            // stream is closed instead.
            try {
                connection!!.inputStream.close()
            } catch (e: Exception) {
                connection!!.errorStream?.close()
            }
            if (code in 200..399) {
                connection!!.headerFields?.get("Set-Cookie")?.forEach { setCookie ->
                    CookieManager.getInstance().setCookie(url, setCookie)
                }
                CookieManager.getInstance().flush()
                CampusSessionStore.save(context, url)
            }
        }
        connection?.disconnect()
    }
}
