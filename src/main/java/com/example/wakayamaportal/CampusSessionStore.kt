/*
 * Keeps a campus web login across app restarts by copying cookies between the WebView
 * CookieManager and SharedPreferences. save reads the cookie header for a campus URL, keeps the
 * pairs that carry a name outside ignoredCookieNames, and stores them with a timestamp. restore
 * writes those pairs back only when the live jar has no such cookie. cookieForRequest runs restore
 * before reading the jar, and clear wipes the stored header and expires every cookie name found
 * for the site.
 */
package com.example.wakayamaportal

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import java.util.Locale

object CampusSessionStore {
    private const val PREFS_NAME = "wakayama_campus_session"
    private const val KEY_COOKIE_HEADER = "cookie_header"
    private const val KEY_SAVED_AT = "saved_at"

    const val BASE_URL = "https://kmags.wakayama-u.ac.jp"
    const val CAMPUSWEB_URL = "$BASE_URL/campusweb/"
    const val HOME_URL = "$BASE_URL/campusweb/campussmart.do?page=main"

    // Cookie names that do not count as a campus session.
    private val ignoredCookieNames = setOf("campus-wakayama")

    fun restore(context: Context) {
        val manager = CookieManager.getInstance()
        val current = manager.getCookie(HOME_URL) ?: manager.getCookie(CAMPUSWEB_URL)
        // Restoring is skipped when the jar already holds a session, so a newer login is not
        // overwritten by an older saved header.
        if (hasMeaningfulCampusCookie(current)) return

        val cookieHeader = context.getSharedPreferences(PREFS_NAME, 0)
            .getString(KEY_COOKIE_HEADER, null)
            .orEmpty()
        if (cookieHeader.isBlank()) return

        manager.setAcceptCookie(true)

        val cookieAttributes = setOf(
            "path",
            "domain",
            "expires",
            "max-age",
            "secure",
            "httponly",
            "samesite"
        )

        // Attribute pairs such as Path=/ are dropped so only name=value pairs are replayed, each
        // pinned to Path=/campusweb and Secure; for "a=1; Path=/; b=2" the cookies a and b are
        // set.
        cookieHeader
            .split(";")
            .map { it.trim() }
            .filter { it.contains("=") }
            .filter { it.substringBefore("=").trim().lowercase(Locale.ROOT) !in cookieAttributes }
            .forEach { cookie ->
                manager.setCookie(
                    CAMPUSWEB_URL,
                    "$cookie; Path=/campusweb; Secure"
                )
            }

        manager.flush()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, 0)
            .edit()
            .remove(KEY_COOKIE_HEADER)
            .remove(KEY_SAVED_AT)
            .apply()

        val manager = CookieManager.getInstance()

        val names = listOfNotNull(
            manager.getCookie(HOME_URL),
            manager.getCookie(BASE_URL)
        )
            .flatMap { it.split(";") }
            .map { it.trim().substringBefore("=").trim() }
            .filter { it.isNotBlank() }
            .distinct()

        // Each name is expired under both the root path and /campusweb, because a cookie set at
        // either path would otherwise survive.
        names.forEach { name ->
            manager.setCookie(BASE_URL, "$name=; Max-Age=0; Path=/")
            manager.setCookie(CAMPUSWEB_URL, "$name=; Max-Age=0; Path=/campusweb")
        }

        manager.flush()
    }

    fun save(
        context: Context,
        url: String = HOME_URL
    ) {
        // Only URLs on the campus host whose path starts with /campusweb are saved.
        if (!isCampusUrl(url)) return

        val manager = CookieManager.getInstance()
        val cookieHeader = manager.getCookie(url)
            ?: manager.getCookie(HOME_URL)
            ?: manager.getCookie(BASE_URL)
            ?: return

        // Each pair is checked on its own, so a lone campus-wakayama pair is dropped while other
        // name=value pairs are kept.
        val cleanHeader = cookieHeader
            .split(";")
            .map { it.trim() }
            .filter { hasMeaningfulCampusCookie(it) }
            .distinct()
            .joinToString("; ")

        if (cleanHeader.isBlank()) return

        context.getSharedPreferences(PREFS_NAME, 0)
            .edit()
            .putString(KEY_COOKIE_HEADER, cleanHeader)
            .putLong(KEY_SAVED_AT, System.currentTimeMillis())
            .apply()
    }

    fun cookieForRequest(context: Context): String? {
        restore(context)

        val manager = CookieManager.getInstance()
        return manager.getCookie(HOME_URL)
            ?: manager.getCookie(BASE_URL)
    }

    private fun isCampusUrl(url: String): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        if (!uri.host.equals("kmags.wakayama-u.ac.jp", ignoreCase = true)) return false
        val path = uri.path.orEmpty()
        return path.startsWith("/campusweb")
    }

    /**
     * True when at least one name=value pair has a lowercased name outside ignoredCookieNames;
     * null, blank or only-ignored input gives false.
     */
    private fun hasMeaningfulCampusCookie(cookieHeader: String?): Boolean {
        if (cookieHeader.isNullOrBlank()) return false

        val names = cookieHeader
            .split(";")
            .map { it.trim() }
            .filter { it.contains("=") }
            .map { it.substringBefore("=").trim().lowercase(Locale.ROOT) }
            .filter { it.isNotBlank() }

        return names.any { it !in ignoredCookieNames }
    }
}
