/*
 * Holds the text and action flags for one campus web error screen.
 */
package com.example.wakayamaportal

data class CampusWebErrorUi(
    val title: String,
    val body: String,
    val detail: String,
    val showReopenCampusTop: Boolean,
    val showPublicSyllabusAction: Boolean
)
