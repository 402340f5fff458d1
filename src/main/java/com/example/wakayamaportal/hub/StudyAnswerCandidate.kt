/*
 * Holds one candidate answer: a title, snippet and integer score.
 */
package com.example.wakayamaportal.hub

data class StudyAnswerCandidate(
    val title: String,
    val snippet: String,
    val score: Int
)
