/*
 * Screens URLs captured from Moodle pages as possible video, audio or image sources, sorts them
 * into candidate types, ranks them for processing and builds keys for deduplication. A URL
 * typically passes looksLikeVideoCandidate, is typed by classifyMoodleVideoCandidate, and is then
 * ordered by processingPriority, which combines the type with looksLikeAudioStreamCandidate. HLS
 * playlists are read by parseHlsManifest and findNestedHlsPlaylistUrl, and both resolve relative
 * entries through resolveHlsUrl against the playlist's own URL. All matching is case-insensitive
 * substring testing, with no shared state.
 */
package com.example.wakayamaportal

import android.net.Uri
import java.net.URL

fun looksLikeVideoCandidate(url: String): Boolean {
    if (url.isBlank() || url.startsWith("data:", ignoreCase = true)) return false
    val lower = url.lowercase()
    // If parsing fails or there is no host, the host becomes empty, so the host-specific branch is
    // skipped and only the general keyword list decides.
    val host = runCatching { Uri.parse(url).host.orEmpty().lowercase() }.getOrDefault("")
    // On these hosts a wider keyword list is tried first; if none of its words match, the check
    // falls through to the general list.
    if (host.contains("mediasite") || host == "evp.center.wakayama-u.ac.jp") {
        val likelyMedia = listOf(
            "presentation", "playback", "player", "stream", "manifest", "resource",
            "content", "file", "lti", "launch", "mediasiteid"
        ).any { lower.contains(it) }
        if (likelyMedia) return true
    }
    val good = listOf(
        ".mp4", ".m3u8", ".ts", ".m4s", ".webm", ".mpd", ".ism", "pluginfile.php",
        "video", "media", "mediasite", "stream", "smoothstreaming", "playlist", "manifest",
        "presentation", "player", "getcontent", "blob:"
    )
    return good.any { lower.contains(it) }
}

fun classifyMoodleVideoCandidate(url: String): MoodleVideoCandidateType {
    val lower = url.lowercase()
    return when {
        lower.startsWith("mediasite-file-name:") && lower.contains(".mp4") -> MoodleVideoCandidateType.MEDIASITE_TITLE
        // A plain "hls" only counts when "playlist", "manifest" or "master" is also present.
        lower.contains(".m3u8") || lower.contains("format=m3u8") || lower.contains("m3u8-aapl") ||
            lower.contains("format=hls") || (lower.contains("hls") && (lower.contains("playlist") || lower.contains("manifest") || lower.contains("master"))) -> MoodleVideoCandidateType.HLS
        lower.contains(".mp4") -> MoodleVideoCandidateType.MP4
        lower.contains("pluginfile.php") -> MoodleVideoCandidateType.MOODLE_PLUGINFILE
        lower.contains(".webm") -> MoodleVideoCandidateType.WEBM
        lower.contains("/fileserver/player/") -> MoodleVideoCandidateType.MEDIASITE_PLAYER
        lower.contains("/fileserver/presentation/") || lower.startsWith("mediasite-meta:presentationid=") || lower.contains("mediasiteid=") -> MoodleVideoCandidateType.MEDIASITE_PRESENTATION
        // Because this test runs after the Mediasite branches, a presentation URL that also
        // contains ".ts" stays MEDIASITE_PRESENTATION.
        lower.contains(".m4s") || lower.contains(".ts") || lower.contains(".mpd") || lower.contains(".ism") || lower.contains("smoothstreaming") -> MoodleVideoCandidateType.SEGMENT
        lower.startsWith("blob:") || lower.contains("blob:") -> MoodleVideoCandidateType.BLOB
        else -> MoodleVideoCandidateType.UNKNOWN
    }
}

// Lower values are processed first.
fun processingPriority(candidate: MoodleVideoCandidate): Int {
    val lower = candidate.url.lowercase()
    return when (candidate.type) {
        // Only URLs starting with "http" get rank 1; any other MP4 candidate drops to 95, the same
        // rank as UNKNOWN.
        MoodleVideoCandidateType.MP4 -> if (lower.startsWith("http")) 1 else 95
        MoodleVideoCandidateType.MOODLE_PLUGINFILE -> 2
        // Audio streams rank ahead of their video counterparts: HLS audio gets 3 against 4, and
        // segment audio gets 6, which is before Mediasite presentations at 7, against 9.
        MoodleVideoCandidateType.HLS -> if (looksLikeAudioStreamCandidate(candidate.url)) 3 else 4
        MoodleVideoCandidateType.WEBM -> 5
        MoodleVideoCandidateType.SEGMENT -> if (looksLikeAudioStreamCandidate(candidate.url)) 6 else 9
        MoodleVideoCandidateType.MEDIASITE_PRESENTATION -> 7
        MoodleVideoCandidateType.MEDIASITE_PLAYER -> 8
        MoodleVideoCandidateType.BLOB -> 98
        MoodleVideoCandidateType.MEDIASITE_TITLE -> 99
        MoodleVideoCandidateType.UNKNOWN -> 95
    }
}

fun looksLikeAudioStreamCandidate(url: String): Boolean {
    val lower = url.lowercase()
    // The split string is the same as the literal "qualitylevels(128000)".
    return lower.contains("audio_") ||
        lower.contains("audio=") ||
        lower.contains("/fragments(audio") ||
        lower.contains("quality" + "levels(128000)")
}

fun looksLikeImageCandidate(url: String): Boolean {
    val lower = url.lowercase()
    return lower.contains(".jpg") || lower.contains(".jpeg") || lower.contains(".png") || lower.contains(".gif") ||
        lower.contains(".webp") || lower.contains("thumbnail") || lower.contains("thumb") ||
        lower.contains("poster") || lower.contains("/image") || lower.contains("image/")
}

fun parseHlsManifest(manifest: String, manifestUrl: String): HlsManifestInfo {
    val lines = manifest.lineSequence().map { it.trim() }.filter { it.isNotBlank() }.toList()
    val durations = mutableListOf<Double>()
    val segmentUrls = mutableListOf<String>()
    var initUri: String? = null
    lines.forEach { line ->
        when {
            line.startsWith("#EXT-X-MAP:", ignoreCase = true) -> {
                // Only the first quoted URI attribute is read, and a later #EXT-X-MAP line
                // overwrites an earlier one.
                Regex("URI=\"([^\"]+)\"").find(line)?.groupValues?.getOrNull(1)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { initUri = resolveHlsUrl(manifestUrl, it) }
            }
            line.startsWith("#EXTINF:", ignoreCase = true) -> {
                // "#EXTINF:10.5,title" gives 10.5; an unparsable value adds 0.0, so it does not
                // change the total.
                durations += line.substringAfter(":").substringBefore(",").toDoubleOrNull() ?: 0.0
            }
            // Every non-tag line counts as a segment, even in a master playlist.
            !line.startsWith("#") -> segmentUrls += resolveHlsUrl(manifestUrl, line)
        }
    }
    return HlsManifestInfo(initUri, segmentUrls, durations, durations.sum(), segmentUrls.size)
}

fun findNestedHlsPlaylistUrl(manifest: String, manifestUrl: String): String? {
    val lines = manifest.lineSequence().map { it.trim() }.filter { it.isNotBlank() }.toList()
    // An audio rendition takes precedence over video variants; the return inside let exits the
    // whole function.
    lines.firstOrNull { it.startsWith("#EXT-X-MEDIA:", ignoreCase = true) && it.contains("TYPE=AUDIO", ignoreCase = true) }
        ?.let { line ->
            Regex("URI=\"([^\"]+)\"").find(line)?.groupValues?.getOrNull(1)
                ?.takeIf { it.isNotBlank() }
                ?.let { return resolveHlsUrl(manifestUrl, it) }
        }
    lines.forEachIndexed { index, line ->
        if (line.startsWith("#EXT-X-STREAM-INF:", ignoreCase = true)) {
            // The first URI line after the first #EXT-X-STREAM-INF is chosen, in file order rather
            // than by bandwidth.
            lines.drop(index + 1).firstOrNull { !it.startsWith("#") }?.let { return resolveHlsUrl(manifestUrl, it) }
        }
    }
    return null
}

fun resolveHlsUrl(manifestUrl: String, segment: String): String =
    runCatching { URL(URL(manifestUrl), segment).toString() }.getOrDefault(segment)

fun normalizedMoodleCandidateKey(url: String): String {
    val trimmed = url.trim()
    val lower = trimmed.lowercase()
    // "mediasite-file-name: Lecture.MP4" becomes "filename:lecture.mp4".
    if (lower.startsWith("mediasite-file-name:")) return "filename:" + trimmed.substringAfter(":", "").trim().lowercase()
    if (lower.startsWith("mediasite-meta:presentationid=")) return "presentation:" + trimmed.substringAfter("=", "").trim().lowercase()
    // A 32-hex mediasiteid in the query maps to the same key as a mediasite-meta entry with that
    // ID.
    val mediaId = Regex("""(?i)[?&]mediasiteid=([a-f0-9]{32})""").find(trimmed)?.groupValues?.getOrNull(1).orEmpty()
    if (mediaId.isNotBlank()) return "presentation:" + mediaId.lowercase()
    // Otherwise the fragment and query are dropped, so URLs that differ only there share one key.
    return lower.substringBefore("#").substringBefore("?")
}
