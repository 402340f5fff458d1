/*
 * Immutable report screen state: document, load and busy flags, status message and writability.
 */
package com.example.wakayamaportal.report

data class ReportUiState(
    val document: ReportDocument = ReportDocument(),
    val loaded: Boolean = false,
    val busy: Boolean = false,
    val message: String = "読み込み中…",
    val writable: Boolean = false,
)
