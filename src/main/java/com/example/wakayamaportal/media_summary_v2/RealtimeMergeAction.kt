/*
 * Closed set of merge outcomes for realtime text: append, replace last, or skip.
 */
package com.example.wakayamaportal.media_summary_v2

sealed interface RealtimeMergeAction {
    data class Append(val text: String) : RealtimeMergeAction
    data class ReplaceLast(val updated: String) : RealtimeMergeAction
    data object Skip : RealtimeMergeAction
}
