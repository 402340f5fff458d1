/*
 * An immutable snapshot of the quiz helper screen. The defaults describe the state before the
 * reference notes load, with a loading status message.
 */
package com.example.wakayamaportal.study

data class QuizUiState(
    val course: String = "",
    val question: String = "",
    val references: List<StudyReference> = emptyList(),
    val selectedIds: Set<String> = emptySet(),
    val candidates: List<QuizAnswerCandidate> = emptyList(),
    val loaded: Boolean = false,
    val busy: Boolean = false,
    val status: String = "参照ノートを読み込んでいます。",
)
