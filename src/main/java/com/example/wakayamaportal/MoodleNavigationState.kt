/*
 * Holds mutable Moodle navigation state: pending URLs, the last page and course page visited, and
 * the last scroll position. The remember methods update these values, and preferredMoodleReturnUrl
 * reads them back, falling back to the course page. Only currentPageUrl is marked volatile.
 */
package com.example.wakayamaportal

class MoodleNavigationState {
    var directUrl: String? = null
    var directReturnUrl: String? = null
    var restoreUrl: String? = null
    var restoreScrollY = 0
    var clearHistoryUrl: String? = null
    var taskHint: String? = null
    var summaryContextActive = false
    var lastPageUrl: String? = null
    @Volatile var currentPageUrl: String? = null
    var lastCoursePageUrl: String? = null
    var lastScrollY = 0

    fun rememberMoodlePageUrl(url: String) {
        // Video launch URLs are never stored, so the return target stays on an ordinary page.
        if (url.isBlank() || isMoodleVideoLaunchUrl(url)) return
        lastPageUrl = url
        if (url.contains("/course/view.php", ignoreCase = true)) {
            lastCoursePageUrl = url
        }
    }

    fun rememberMoodleReturnScroll(url: String, scrollY: Int) {
        if (url.isBlank() || scrollY < 0 || isMoodleVideoLaunchUrl(url)) return
        // The URL is recorded only when the host reported by moodleHost contains "moodle".
        if (!moodleHost(url).contains("moodle", ignoreCase = true)) return
        lastPageUrl = url
        lastScrollY = scrollY
        if (url.contains("/course/view.php", ignoreCase = true)) {
            lastCoursePageUrl = url
        }
    }

    fun normalizedMoodlePageUrl(url: String): String {
        // Only the fragment is removed; the query string is kept.
        return url.trim().lowercase().substringBefore("#")
    }

    fun preferredMoodleReturnUrl(): String? {
        // The stored URL is checked again, and the course page is used when it is blank or a
        // launch URL.
        val explicit = lastPageUrl?.takeIf {
            it.isNotBlank() && !isMoodleVideoLaunchUrl(it)
        }
        if (explicit != null) return explicit
        return lastCoursePageUrl?.takeIf { it.isNotBlank() }
    }
}
