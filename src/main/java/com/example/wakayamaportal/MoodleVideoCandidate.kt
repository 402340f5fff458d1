package com.example.wakayamaportal

internal data class MoodleVideoCandidate(
    val url: String,
    val type: MoodleVideoCandidateType,
    val source: String,
    val title: String
)
