/*
 * Holds one found video link with its kind, source and title.
 */
package com.example.wakayamaportal

data class MoodleVideoCandidate(
    val url: String,
    val type: MoodleVideoCandidateType,
    val source: String,
    val title: String
)
