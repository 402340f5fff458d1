/*
 * Helpers shared by the browser tests. A WebView shadow records every evaluated script together
 * with its callback. Other helpers launch MainActivity with intent extras, search views
 * recursively, and feed hand-built requests and page loads straight into the activity's
 * WebViewClient. A test must list RecordingShadowWebView in @Config shadows for the recorder
 * property to find it.
 */
package com.example.wakayamaportal

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the app evaluates in a WebView, with its callback, so a test can answer it as the page would. */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    /**
     * Every call appends here in call order, including scripts with a null callback. Nothing
     * clears the list, so earlier scripts stay until the shadow is discarded.
     */
    val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script to callback
        // super still runs, so the base shadow behaves as it would without recording.
        super.evaluateJavascript(script, callback)
    }

    /**
     * Returns the latest script whose text contains marker, or null. A test answers it by passing
     * the paired callback the value a page would return.
     */
    fun lastScript(marker: String): Pair<String, ValueCallback<String>?>? = scripts.lastOrNull { marker in it.first }
}

internal const val PORTAL = "https://kmags.wakayama-u.ac.jp"
internal const val MOODLE = "https://moodle2026.wakayama-u.ac.jp/2026"

internal fun launchBrowser(extras: Intent.() -> Unit): MainActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).apply(extras)
    // setup() takes the activity through create, start and resume, so its views and WebView exist
    // when it is returned.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/**
 * Depth-first search, each parent before its children and children in index order. A matching
 * ViewGroup still has its children searched, so nested matches are found too.
 */
internal fun <T : View> View.findAll(type: Class<T>): List<T> {
    val found = mutableListOf<T>()
    if (type.isInstance(this)) found += type.cast(this)
    if (this is ViewGroup) for (i in 0 until childCount) found += getChildAt(i).findAll(type)
    return found
}

/**
 * Takes the first WebView found under the decor view, and throws NoSuchElementException if there
 * is none.
 */
internal val MainActivity.web: WebView get() = window.decorView.findAll(WebView::class.java).first()
internal val WebView.recorder: RecordingShadowWebView get() = Shadow.extract(this)

/**
 * Needs an exact text match on a TextView that isShown. On failure, the error lists every visible
 * text to help find near misses.
 */
internal fun View.textView(text: String): TextView =
    findAll(TextView::class.java).firstOrNull { it.isShown && it.text.toString() == text }
        ?: error("no visible \"$text\" in ${findAll(TextView::class.java).filter { it.isShown }.map { it.text }}")

internal fun View.shownText(): String = findAll(TextView::class.java).filter { it.isShown }.joinToString("\n") { it.text }

/** What WebView hands the client for a navigation or a resource. */
internal fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    // Only the URL and the main-frame flag vary. Every request is a GET that is not a redirect,
    // has a user gesture, and carries no headers.
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/** A page load as WebView reports it: started, then finished, at [url]. */
internal fun WebView.pageLoad(url: String) {
    // Calls the client directly, started and then finished in the order WebView uses. No real
    // loading takes place, and the favicon passed is null.
    webViewClient.onPageStarted(this, url, null)
    webViewClient.onPageFinished(this, url)
}
