/*
 * Parses Moodle URLs and page titles: reading hosts and query parameters, spotting lecture-video
 * and Microsoft video links, cleaning source titles and matching a page to a known course.
 * inferCourseName relies on extractMoodleCourseId, which relies on moodleQueryParameter, and on
 * normalizeCourseText. The functions keep no state.
 */
package com.example.wakayamaportal

import com.example.wakayamaportal.hub.HubCourse
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder

internal fun moodleHost(url: String): String {
    // A parse failure or a URI with no host gives an empty string, so callers get neither null nor
    // an exception.
    return runCatching { URI(url).host.orEmpty() }.getOrDefault("")
}

@Throws(UnsupportedEncodingException::class, URISyntaxException::class)
internal fun moodleQueryParameter(url: String, name: String): String? {
    // The raw query is split on '&' and each key and value is decoded. The first matching key
    // wins, and a key with no '=' gives an empty value. A missing query or no match returns null,
    // while a malformed URI throws.
    return URI(url).rawQuery
        ?.split('&')
        ?.firstNotNullOfOrNull { pair ->
            val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            if (key == name) URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8") else null
        }
}

internal fun isMoodleVideoLaunchUrl(url: String): Boolean {
    val lower = url.lowercase()
    // These are substring checks on the lowercased URL, so broad words such as "launch" match
    // anywhere in it, including the query.
    return lower.contains("mediasite") ||
        lower.contains("/mod/lti/") ||
        lower.contains("evp.center") ||
        lower.contains("/ms/play/") ||
        lower.contains("/mod/url/") ||
        lower.contains("launch") ||
        lower.contains("presentation")
}

internal fun isMoodleLectureVideoHost(host: String, url: String): Boolean {
    return host.contains("mediasite", ignoreCase = true) ||
        host.equals("evp.center.wakayama-u.ac.jp", ignoreCase = true) ||
        url.contains("evp.center", ignoreCase = true) ||
        url.contains("/ms/play/", ignoreCase = true) ||
        url.contains("/ms/embed/", ignoreCase = true) ||
        url.contains("mediasite", ignoreCase = true)
}

internal fun isMicrosoftVideoUrl(url: String): Boolean {
    if (url.isBlank()) return false
    val host = moodleHost(url).lowercase()
    val lower = url.lowercase()
    // SharePoint counts only when the URL also has a video word, such as a .mp4 link, so plain
    // document links don't match.
    val sharepoint = host.contains("sharepoint.com") && (
        lower.contains("stream") || lower.contains("video") ||
            lower.contains("embed") || lower.contains(".mp4") ||
            lower.contains(".mov") || lower.contains("videomanifest")
    )
    return host.contains("teams.microsoft.com") ||
        host.contains("stream.office.com") ||
        host.contains("microsoftstream.com") ||
        sharepoint ||
        (host.contains("office.com") && (lower.contains("stream") || lower.contains("video"))) ||
        lower.startsWith("msteams:") ||
        lower.startsWith("ms-teams:") ||
        lower.startsWith("intent:")
}

internal fun cleanMoodleSourceTitle(raw: String): String {
    // Full-width bars are turned into '|' first, so the later " | Moodle" cuts also catch them.
    val cleaned = raw.replace("｜", "|")
        .replace(Regex("\\s+"), " ")
        .trim()
        .trim('|', '-', ' ')
    if (cleaned.isBlank()) return ""
    val lower = cleaned.lowercase()
    val invalid = listOf(".m3u8", "undefined", "ログイン", "pluginfile.php", "mediasite-file-name:", "http://", "https://", "blob:", "manifest", "qualitylevels(")
    // Titles that are URLs, stream manifests, placeholders or login text are rejected as empty.
    if (invalid.any { lower.contains(it) }) return ""
    // For example, "Week 3 | Moodle" becomes "Week 3", and the result is capped at 80 characters.
    return cleaned.substringBefore(" | Moodle")
        .substringBefore(" - Moodle")
        .substringBefore(" | 【和歌山大学】")
        .take(80)
        .trim()
}

internal fun extractMoodleCourseId(url: String): String? {
    val id = runCatching { moodleQueryParameter(url, "id") }.getOrNull()
    // Only course view pages count, so an id on any other page is ignored.
    return id?.takeIf { it.isNotBlank() && url.contains("/course/view.php", ignoreCase = true) }
}

internal fun String.normalizeCourseText(): String =
    replace("【和歌山大学】Moodle2026", "")
        .replace("Home", "")
        .replace(Regex("\\s+"), "")
        .trim()

internal fun String.isSameMoodleTitleAs(other: String): Boolean {
    val a = normalizeCourseText()
    val b = other.normalizeCourseText()
    return a.isNotBlank() && b.isNotBlank() && (a == b || a.contains(b) || b.contains(a))
}

// Matches by course id first, then by course URL, then by normalized page title.
internal fun inferCourseName(pageTitle: String, recentUrls: List<String>, knownCourses: List<HubCourse>): String {
    val ids = recentUrls.mapNotNull { extractMoodleCourseId(it) }.toSet()
    if (ids.isNotEmpty()) {
        // The first known course whose URL carries one of the recent ids wins, so list order
        // breaks ties.
        knownCourses.firstOrNull { extractMoodleCourseId(it.url) in ids }?.let { return it.title }
    }
    knownCourses.firstOrNull { course ->
        course.url.isNotBlank() && recentUrls.any { recent -> recent.equals(course.url, true) || recent.contains(course.url, true) || course.url.contains(recent, true) }
    }?.let { return it.title }
    val normalizedTitle = pageTitle.normalizeCourseText()
    // A blank title would be contained in every name, so the search stops here.
    if (normalizedTitle.isBlank()) return ""
    return knownCourses.firstOrNull { course ->
        val name = course.title.normalizeCourseText()
        name.isNotBlank() && (normalizedTitle.contains(name) || name.contains(normalizedTitle))
    }?.title.orEmpty()
}
