/*
 * Guides a WebView user through the university login and back to the page they wanted.
 * maybeShowLoginRequiredNotice spots a login page, by URL keywords or by a script probing for
 * login fields, then sets waitingForCampusLogin and shows a throttled toast.
 * rememberPostLoginAction stores a campus page and clears that flag. maybeResumePostLoginAction
 * reloads the page through load only after a login page has been seen and a non-login campus URL
 * follows. A stored action lasts ten minutes and is replayed at most once.
 */
package com.example.wakayamaportal

import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.webkit.WebView
import android.widget.Toast

class CampusLoginContinuation(
    context: Context,
    private val portalUrl: String,
    private val load: (String) -> Unit,
) : ContextWrapper(context) {
    /**
     * Set only on login detection; resume requires it, so ordinary navigation never replays a
     * stored action.
     */
    private var waitingForCampusLogin = false
    private var postLoginAction: PostLoginAction? = null
    private var lastLoginNoticeAt = 0L
    private var lastLoginNoticeUrl = ""

    // Compares two URLs case-insensitively, ignoring the fragment
    private fun sameUrl(left: String, right: String): Boolean {
        return left.substringBefore('#').trimEnd('/')
            .equals(right.substringBefore('#').trimEnd('/'), ignoreCase = true)
    }

    fun maybeShowLoginRequiredNotice(view: WebView?, url: String?) {
        val pageUrl = url ?: ""
        val uri = Uri.parse(pageUrl)
        val host = uri.host.orEmpty()
        // Any URL containing "login" counts; a null url becomes empty and matches nothing.
        val uwaloginRequired = host.contains("uwalogin", ignoreCase = true) ||
            pageUrl.contains("aadauth", ignoreCase = true) ||
            pageUrl.contains("login", ignoreCase = true)
        val moodleMayNeedLogin = host.contains("kmags.wakayama-u.ac.jp", ignoreCase = true) ||
            host.contains("moodle", ignoreCase = true)

        if (uwaloginRequired) {
            waitingForCampusLogin = true
            showLoginRequiredNotice(pageUrl)
            return
        }

        // Only these hosts get the script check, which needs a live view.
        if (!moodleMayNeedLogin) return
        val safeView = view ?: return

        // The script returns "true" when any login-form element exists, and the callback runs
        // later, so it flags only if the view still shows pageUrl.
        safeView.evaluateJavascript(
            """
            (function() {
                return !!document.querySelector('input[type="password"], form[action*="login"], form[name*="Login"], #username, #password');
            })();
            """.trimIndent()
        ) { result ->
            if (result == "true" && safeView.url == pageUrl) {
                waitingForCampusLogin = true
                showLoginRequiredNotice(pageUrl)
            }
        }
    }

    private fun showLoginRequiredNotice(url: String) {
        val now = System.currentTimeMillis()
        // Any URL gets no toast within 30 seconds of the last one, and the same URL gets none
        // within ten minutes. For example, page A again after 5 minutes is silent, but page B
        // after 40 seconds toasts.
        if (now - lastLoginNoticeAt < LOGIN_NOTICE_MIN_INTERVAL_MS) return
        if (url == lastLoginNoticeUrl && now - lastLoginNoticeAt < POST_LOGIN_ACTION_TTL_MS) return
        lastLoginNoticeUrl = url
        lastLoginNoticeAt = now
        Toast.makeText(
            this,
            "ログインが必要です。大学アカウントでログインしてください。",
            Toast.LENGTH_LONG
        ).show()
    }

    fun rememberPostLoginAction(openUrl: String) {
        // Portal and USW0009100-flow pages never qualify.
        if (!shouldRetryAfterCampusLogin(openUrl)) return
        postLoginAction = PostLoginAction(url = openUrl)
        waitingForCampusLogin = false
    }

    fun maybeResumePostLoginAction(currentUrl: String) {
        val action = postLoginAction ?: return
        if (!waitingForCampusLogin) return
        if (action.isExpired()) {
            clearPostLoginAction()
            return
        }
        // With a limit of 1, a second attempt clears the action instead of reloading.
        if (action.retryCount >= MAX_POST_LOGIN_RETRIES) {
            clearPostLoginAction()
            return
        }
        if (!looksLikeCampusLoginCompleted(currentUrl)) return

        // The count rises before loading, so a repeated login cannot trigger another reload.
        postLoginAction = action.copy(retryCount = action.retryCount + 1)
        waitingForCampusLogin = false
        load(action.url)
    }

    fun clearPostLoginAction() {
        postLoginAction = null
        waitingForCampusLogin = false
    }

    private fun shouldRetryAfterCampusLogin(url: String): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val isCampusPage = uri.host.orEmpty().equals("kmags.wakayama-u.ac.jp", ignoreCase = true) &&
            uri.path.orEmpty().startsWith("/campusweb")
        if (!isCampusPage) return false
        if (url.contains("_flowId=USW0009100-flow", ignoreCase = true)) return false
        return !sameUrl(url, portalUrl)
    }

    private fun looksLikeCampusLoginCompleted(url: String): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val isCampusPage = uri.host.orEmpty().equals("kmags.wakayama-u.ac.jp", ignoreCase = true) &&
            uri.path.orEmpty().startsWith("/campusweb")
        return isCampusPage && !url.contains("login", ignoreCase = true) &&
            !url.contains("aadauth", ignoreCase = true)
    }

    private data class PostLoginAction(
        val url: String,
        val createdAtMillis: Long = System.currentTimeMillis(),
        val retryCount: Int = 0,
    ) {
        fun isExpired(now: Long = System.currentTimeMillis()): Boolean {
            // At exactly ten minutes old, the action is still valid.
            return now - createdAtMillis > POST_LOGIN_ACTION_TTL_MS
        }
    }

    companion object {
        private const val LOGIN_NOTICE_MIN_INTERVAL_MS = 30_000L
        private const val POST_LOGIN_ACTION_TTL_MS = 10 * 60_000L
        private const val MAX_POST_LOGIN_RETRIES = 1
    }
}
