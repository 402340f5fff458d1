package com.example.wakayamaportal

/**
 * fixes and notes default to empty, so an entry may list only highlights.
 */
internal data class ReleaseNote(
    val version: String,
    val date: String,
    val headline: String,
    val highlights: List<String>,
    val fixes: List<String> = emptyList(),
    val notes: List<String> = emptyList(),
)
