/*
 * Parses a stored filter name, falling back to ALL when no entry name matches.
 */
package com.example.wakayamaportal.study

enum class NoteReviewFilter(val label: String) {
    ALL("すべて"), UNREVIEWED("未復習"), REVIEWED("復習済み");

    companion object {
        fun from(value: String): NoteReviewFilter = entries.firstOrNull { it.name == value } ?: ALL
    }
}
