package com.example.wakayamaportal.study

/**
 * One result card of the quiz helper: a heading, the text to show and copy, and the note it
 * was taken from when there is one.
 */
data class QuizAnswerCandidate(
    val title: String,
    val text: String,
    val citation: String? = null,
)
