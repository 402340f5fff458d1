package com.example.wakayamaportal

/**
 * fixed and additional default to empty, so an entry may list only improvements.
 */
internal data class ReleaseNote(
    val version: String,
    val date: String,
    val summary: String,
    val improved: List<String>,
    val fixed: List<String> = emptyList(),
    val additional: List<String> = emptyList(),
)
