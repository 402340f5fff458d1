/*
 * Holds one study note as an immutable record: page and lesson identifiers, two timestamps, text
 * fields, review and audio flags and a video count.
 */
package com.example.wakayamaportal.study

/**
 * Every field ending in Json is a plain String, and this class neither parses nor checks it; being
 * a data class, changes are made through copy().
 */
data class StudyNote(
    val id: String,
    val courseName: String,
    val lessonTitle: String,
    val pageTitle: String,
    val pageUrlHash: String,
    val createdAt: Long,
    val updatedAt: Long,
    val shortSummary: String,
    val assignmentsJson: String,
    val detailedSummaryJson: String,
    val sectionsJson: String,
    val keyTermsJson: String,
    val quizCandidatesJson: String,
    val reportPointsJson: String,
    val reviewChecklistJson: String,
    val unclearPointsJson: String,
    val transcript: String,
    val userMemo: String,
    val reportMaterialPack: String,
    val isReviewed: Boolean,
    val noteType: String,
    val videoCount: Int,
    val audioDeleted: Boolean
)
