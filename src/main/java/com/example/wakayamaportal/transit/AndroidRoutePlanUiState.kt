/*
 * Holds route-plan screen state: an optional result, a loading flag and an optional error message;
 * the defaults mean no result, not loading and no error.
 */
package com.example.wakayamaportal.transit

data class AndroidRoutePlanUiState(
    val result: AndroidRoutePlanResult? = null,
    val loading: Boolean = false,
    val error: String? = null
)
