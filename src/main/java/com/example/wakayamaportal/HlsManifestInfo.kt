/*
 * Holds an HLS playlist's optional init URL, segment URLs and durations, total seconds and count.
 */
package com.example.wakayamaportal

data class HlsManifestInfo(
    val initUrl: String?,
    val segmentUrls: List<String>,
    val segmentDurations: List<Double>,
    val totalSeconds: Double,
    val segmentCount: Int
)
