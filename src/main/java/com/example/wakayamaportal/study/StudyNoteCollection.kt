/*
 * Groups notes by id under one course name, with a title, timestamps, memo, tags JSON and a review
 * flag.
 */
package com.example.wakayamaportal.study

data class StudyNoteCollection(
    val id: String,
    val courseName: String,
    val title: String,
    val noteIds: List<String>,
    val createdAt: Long,
    val updatedAt: Long,
    val userMemo: String,
    val tagsJson: String,
    val reportMaterialPack: String,
    val isReviewed: Boolean
)
