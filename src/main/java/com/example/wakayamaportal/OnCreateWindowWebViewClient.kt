/*
 * Hands each navigation that has a URL to the activity, first as a possible external-app URL and
 * otherwise through loadUrlConfigured.
 */
package com.example.wakayamaportal

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class OnCreateWindowWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Without a URL, returning false lets the WebView load the page normally.
        val url = request?.url?.toString() ?: return false
        if (activity.openExternalAppUrlIfNeeded(url)) return true
        activity.loadUrlConfigured(url)
        return true
    }
}
