/*
 * Immutable snapshot of the grade screen: loading progress, current mode, fetched pages, editable
 * filter and error text.
 */
package com.example.wakayamaportal.grade

data class GradeUiState(
    val isLoading: Boolean = false,
    val loadingMessage: String? = null,
    val screenMode: GradeScreenMode = GradeScreenMode.SEARCH,
    val searchPage: GradeSearchPage? = null,
    val resultPage: GradeResultPage? = null,
    val filter: GradeFilterState = GradeFilterState(),
    val errorMessage: String? = null
)
