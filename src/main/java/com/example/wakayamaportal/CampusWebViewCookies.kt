/*
 * Prepares a WebView for the campus site by turning on cookie acceptance, including third-party
 * cookies for that WebView, and then asking CampusSessionStore to restore the session.
 */
package com.example.wakayamaportal

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView

object CampusWebViewCookies {
    fun prepare(context: Context, webView: WebView) {
        val manager = CookieManager.getInstance()
        manager.setAcceptCookie(true)
        manager.setAcceptThirdPartyCookies(webView, true)
        CampusSessionStore.restore(context)
    }
}
