/*
 * Holds a merged note list together with the set of accepted note ids.
 */
package com.example.wakayamaportal.study

data class NoteSyncMerge(
    val notes: List<StudyNote>,
    val acceptedIds: Set<String>,
)
