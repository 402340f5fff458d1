/*
 * Collects video URLs reported while browsing Moodle pages and picks which ones to offer or
 * process. recordCandidate sends non-blank, non-data URLs to a bounded recent-resource log,
 * further filtered by shouldKeepResource. Only video-looking URLs go into a candidate map keyed by
 * URL. Each map is guarded by locking on itself, so recording and snapshots can run on different
 * threads. Callers take a snapshot and pass it to curatedCandidates, primaryProcessingCandidate or
 * primaryHlsCandidate, which only read the list they are given and never touch the stored maps.
 */
package com.example.wakayamaportal

import android.net.Uri
import java.util.Locale

class MoodleVideoCandidateTracker {
    /**
     * Keyed by the trimmed URL, so the same URL reported from two sources yields one entry.
     */
    private val videoCandidates = LinkedHashMap<String, MoodleVideoCandidate>()
    /**
     * Maps each URL to the source that last reported it, capped at MAX_RECENT_RESOURCES; insertion
     * order decides eviction.
     */
    private val recentResources = LinkedHashMap<String, String>()

    /**
     * The two maps are cleared one after the other under separate locks, not as one step.
     */
    fun clear() {
        synchronized(videoCandidates) {
            videoCandidates.clear()
        }
        synchronized(recentResources) {
            recentResources.clear()
        }
    }

    fun recordCandidate(
        url: String,
        source: String,
        cleanedTitle: String = "",
    ): MoodleVideoCandidate? {
        val normalizedUrl = url.trim()
        if (normalizedUrl.isBlank() || normalizedUrl.startsWith("data:", ignoreCase = true)) return null
        // Logged before the image and video checks, so images and other non-video URLs still reach
        // the recent-resource log.
        recordRecentResource(normalizedUrl, source)
        if (looksLikeImageCandidate(normalizedUrl)) return null
        if (!looksLikeVideoCandidate(normalizedUrl)) return null
        val candidate = MoodleVideoCandidate(
            url = normalizedUrl,
            type = classifyMoodleVideoCandidate(normalizedUrl),
            source = source,
            title = cleanedTitle,
        )
        synchronized(videoCandidates) {
            val existing = videoCandidates[normalizedUrl]
            // First sighting wins; a later one replaces source and title only when the stored
            // title is blank and the new one is not. E.g. stored title "" then "Lecture 3"
            // arrives: the entry takes that title and the new source, and a third call with
            // another title changes nothing.
            videoCandidates[normalizedUrl] = when {
                existing == null -> candidate
                existing.title.isBlank() && cleanedTitle.isNotBlank() -> existing.copy(
                    source = source,
                    title = cleanedTitle,
                )
                else -> existing
            }
        }
        // Returns the candidate built from this call, even when the map kept the earlier entry.
        return candidate
    }

    fun snapshotCandidates(): List<MoodleVideoCandidate> = synchronized(videoCandidates) {
        // Lowest type priority first, URL as tie-break, so an MP4 (2) precedes any HLS (5); the
        // result is a new list callers can read outside the lock.
        videoCandidates.values.sortedWith(compareBy<MoodleVideoCandidate> { it.type.priority }.thenBy { it.url })
    }

    /**
     * Rebuilds candidates from the log with blank titles, oldest insertion first, re-deriving the
     * type on each call.
     */
    fun snapshotRecentResources(): List<MoodleVideoCandidate> = synchronized(recentResources) {
        recentResources.map { (url, source) ->
            MoodleVideoCandidate(
                url = url,
                type = classifyMoodleVideoCandidate(url),
                source = source,
                title = "",
            )
        }
    }

    fun curatedCandidates(candidates: List<MoodleVideoCandidate>): List<MoodleVideoCandidate> {
        // Duplicates are judged by normalizedMoodleCandidateKey, not the raw URL; the first
        // occurrence in the input is kept.
        val deduped = candidates.distinctBy { normalizedMoodleCandidateKey(it.url) }
        val mediaSitePlaybackCandidates = deduped.filter { it.url.startsWith("mediasite-file-name:", ignoreCase = true) }
        // HTTP(S) direct files and HLS, excluding smooth-streaming URLs; an HLS URL can land in
        // streamCandidates too.
        val directMediaCandidates = deduped.filter { candidate ->
            val lower = candidate.url.lowercase(Locale.ROOT)
            candidate.type in listOf(
                MoodleVideoCandidateType.MP4,
                MoodleVideoCandidateType.MOODLE_PLUGINFILE,
                MoodleVideoCandidateType.WEBM,
                MoodleVideoCandidateType.HLS,
            ) && lower.startsWith("http") && "smoothstreaming" !in lower
        }
        val mediaSitePlayerCandidates = deduped.filter {
            it.type == MoodleVideoCandidateType.MEDIASITE_PLAYER
        }
        val mediaSitePresentationCandidates = deduped.filter {
            it.type == MoodleVideoCandidateType.MEDIASITE_PRESENTATION
        }
        // Booleans sort false before true, so compareByDescending puts URLs that look like audio
        // streams first, then lower type priority.
        val streamCandidates = deduped.filter { candidate ->
            val lower = candidate.url.lowercase(Locale.ROOT)
            candidate.type == MoodleVideoCandidateType.SEGMENT ||
                candidate.type == MoodleVideoCandidateType.HLS ||
                "smoothstreaming" in lower ||
                "manifest" in lower ||
                "playlist" in lower
        }.sortedWith(
            compareByDescending<MoodleVideoCandidate> { looksLikeAudioStreamCandidate(it.url) }
                .thenBy { it.type.priority }
        )
        // Groups overlap, so keys are gathered from all of them. The quotas below add up to eight
        // before take(6), so when every group is full the two fallback slots are cut. If the first
        // stream entry was already taken as direct media, the final distinctBy drops it and that
        // slot stays empty.
        val selectedKeys = (
            mediaSitePlaybackCandidates +
                directMediaCandidates +
                mediaSitePlayerCandidates +
                mediaSitePresentationCandidates +
                streamCandidates
            ).map { normalizedMoodleCandidateKey(it.url) }.toSet()
        // Anything no group claimed, in input order.
        val fallbackCandidates = deduped.filter { normalizedMoodleCandidateKey(it.url) !in selectedKeys }
        // A few from each group in a fixed order, at most six in total
        return (
            mediaSitePlaybackCandidates.take(1) +
                directMediaCandidates.take(2) +
                mediaSitePlayerCandidates.take(1) +
                mediaSitePresentationCandidates.take(1) +
                streamCandidates.take(1) +
                fallbackCandidates.take(2)
            ).distinctBy { normalizedMoodleCandidateKey(it.url) }
            .take(6)
    }

    /**
     * Non-image candidate with the lowest processingPriority, earliest on ties; null on an empty
     * list or when even the best scores 90 or more.
     */
    fun primaryProcessingCandidate(candidates: List<MoodleVideoCandidate>): MoodleVideoCandidate? =
        candidates
            .distinctBy { normalizedMoodleCandidateKey(it.url) }
            .filter { !looksLikeImageCandidate(it.url) }
            .minByOrNull { processingPriority(it) }
            ?.takeIf { processingPriority(it) < 90 }

    /**
     * Audio-looking HLS first, then lowest processingPriority; null when there is no HLS
     * candidate.
     */
    fun primaryHlsCandidate(candidates: List<MoodleVideoCandidate>): MoodleVideoCandidate? =
        candidates
            .distinctBy { normalizedMoodleCandidateKey(it.url) }
            .filter { it.type == MoodleVideoCandidateType.HLS }
            .sortedWith(
                compareByDescending<MoodleVideoCandidate> { looksLikeAudioStreamCandidate(it.url) }
                    .thenBy { processingPriority(it) }
            )
            .firstOrNull()

    private fun recordRecentResource(
        url: String,
        source: String,
    ) {
        if (!shouldKeepResource(url)) return
        synchronized(recentResources) {
            recentResources[url] = source
            // Re-putting a key does not move it in this LinkedHashMap, so the first-seen URL is
            // evicted: the 81st distinct URL pushes out the first, even if that one was just
            // reported again.
            while (recentResources.size > MAX_RECENT_RESOURCES) {
                val firstKey = recentResources.keys.firstOrNull() ?: break
                recentResources.remove(firstKey)
            }
        }
    }

    private fun shouldKeepResource(url: String): Boolean {
        val lower = url.lowercase(Locale.ROOT)
        // Parse failures and URLs without a host give an empty host, leaving only the substring
        // tests.
        val host = runCatching { Uri.parse(url).host.orEmpty().lowercase(Locale.ROOT) }.getOrDefault("")
        // Plain substring tests over the whole lowercased URL, query included; a match anywhere
        // keeps it.
        return host.contains("mediasite") ||
            host == "evp.center.wakayama-u.ac.jp" ||
            host.contains("moodle") ||
            "presentation" in lower ||
            "playback" in lower ||
            "stream" in lower ||
            "hls" in lower ||
            "manifest" in lower ||
            "resource" in lower ||
            "file" in lower ||
            "video" in lower ||
            "media" in lower ||
            "mediasiteid" in lower
    }

    private companion object {
        const val MAX_RECENT_RESOURCES = 80
    }
}
