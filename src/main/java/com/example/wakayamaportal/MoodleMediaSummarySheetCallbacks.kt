/*
 * Bundles the sheet's actions; opening a completed note does nothing by default.
 */
package com.example.wakayamaportal

data class MoodleMediaSummarySheetCallbacks(
    val onStartSummary: () -> Unit,
    val onRedetect: () -> Unit,
    val onOpenCompletedNote: () -> Unit = {},
)
