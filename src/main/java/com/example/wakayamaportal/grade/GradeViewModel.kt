/*
 * Drives a two-step grade inquiry: it fetches a search page from GradeRepository, seeds the
 * editable filter from it, then submits that filter to fetch a result page or to build a raw
 * file-output request. Network work runs on plain background threads and is published through
 * uiState. Each load bumps loadGeneration, and a finished load writes its outcome only if no newer
 * load has started since, so a late reply to an older request is dropped.
 */
package com.example.wakayamaportal.grade

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class GradeViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = GradeRepository(application.applicationContext)
    private val _uiState = MutableStateFlow(GradeUiState())
    val uiState: StateFlow<GradeUiState> = _uiState.asStateFlow()

    /**
     * Marked volatile so worker threads compare against the latest generation; it is incremented
     * once per started request.
     */
    @Volatile
    private var loadGeneration = 0

    /**
     * Starts only the first load: it is skipped once a page exists or while a load is running, so
     * repeated calls do not restart a fetch.
     */
    fun ensureLoaded() {
        if (_uiState.value.searchPage == null && !_uiState.value.isLoading) {
            loadSearchPage()
        }
    }

    /**
     * Reloads from scratch, which also returns the screen to SEARCH mode and resets the filter
     * once the load succeeds.
     */
    fun retry() {
        loadSearchPage()
    }

    fun selectSpanType(value: String) {
        _uiState.value = _uiState.value.copy(
            filter = _uiState.value.filter.copy(spanType = value)
        )
    }

    /**
     * Keeps only digits and at most four of them, e.g. "20a25x" becomes "2025" and "202512"
     * becomes "2025".
     */
    fun updateYear(value: String) {
        _uiState.value = _uiState.value.copy(
            filter = _uiState.value.filter.copy(year = value.filter(Char::isDigit).take(4))
        )
    }

    fun updateTerm(value: String) {
        _uiState.value = _uiState.value.copy(
            filter = _uiState.value.filter.copy(termValue = value)
        )
    }

    /**
     * Restores the defaults derived from the loaded page; does nothing before a page has loaded.
     */
    fun clearFilters() {
        val page = _uiState.value.searchPage ?: return
        _uiState.value = _uiState.value.copy(
            filter = page.toFilterState()
        )
    }

    fun submitDisplay() {
        val page = _uiState.value.searchPage ?: return
        val submission = buildSubmission("display") ?: return
        _uiState.value = _uiState.value.copy(
            isLoading = true,
            loadingMessage = "成績を読み込み中です…",
            errorMessage = null
        )
        // A newer load started after this point makes the check below discard this result.
        val generation = ++loadGeneration
        Thread {
            runCatching {
                repository.submitDisplay(page, submission)
            }.onSuccess { result ->
                _uiState.update { state -> if (generation != loadGeneration) state else state.copy(
                    isLoading = false,
                    loadingMessage = null,
                    screenMode = GradeScreenMode.RESULT,
                    resultPage = result,
                    errorMessage = null
                ) }
            }.onFailure { error ->
                _uiState.update { state -> if (generation != loadGeneration) state else state.copy(
                    isLoading = false,
                    loadingMessage = null,
                    errorMessage = error.message ?: "成績照会の読み込みに失敗しました。"
                ) }
            }
        }.start()
    }

    fun backToTop() {
        loadSearchPage()
    }

    /**
     * Runs synchronously on the caller's thread with the same filter rules as display, but with
     * the "fileOutput" event id; returns null if no page is loaded.
     */
    fun buildFileOutputRequest(): Map<String, String>? {
        val page = _uiState.value.searchPage ?: return null
        val submission = buildSubmission("fileOutput") ?: return null
        return repository.buildRawRequest(page, submission)
    }

    private fun loadSearchPage() {
        // The old result is cleared up front so it is not shown while the search conditions
        // reload.
        _uiState.value = _uiState.value.copy(
            isLoading = true,
            loadingMessage = "成績照会の条件を読み込み中です…",
            errorMessage = null,
            screenMode = GradeScreenMode.SEARCH,
            resultPage = null
        )
        val generation = ++loadGeneration
        Thread {
            runCatching {
                repository.loadSearchPage()
            }.onSuccess { page ->
                _uiState.update { state -> if (generation != loadGeneration) state else state.copy(
                    isLoading = false,
                    loadingMessage = null,
                    screenMode = GradeScreenMode.SEARCH,
                    searchPage = page,
                    resultPage = null,
                    filter = page.toFilterState(),
                    errorMessage = null
                ) }
            }.onFailure { error ->
                _uiState.update { state -> if (generation != loadGeneration) state else state.copy(
                    isLoading = false,
                    loadingMessage = null,
                    errorMessage = error.message ?: "成績照会の条件取得に失敗しました。"
                ) }
            }
        }.start()
    }

    /**
     * A blank span type falls back to the page's selected one, then "0"; a blank year or term
     * becomes null, e.g. an empty year field is sent as null.
     */
    private fun buildSubmission(eventId: String): GradeSearchSubmission? {
        val searchPage = _uiState.value.searchPage ?: return null
        val filter = _uiState.value.filter
        return GradeSearchSubmission(
            eventId = eventId,
            spanType = filter.spanType.ifBlank { searchPage.selectedSpanType ?: "0" },
            year = filter.year.ifBlank { null },
            termValue = filter.termValue.ifBlank { null }
        )
    }

    /**
     * A term preselected by the page wins over list order: for terms A (unselected) and B
     * (selected), B is chosen; with no terms the value is "".
     */
    private fun GradeSearchPage.toFilterState(): GradeFilterState {
        return GradeFilterState(
            spanType = selectedSpanType ?: spanOptions.firstOrNull()?.value ?: "0",
            year = defaultYear ?: "",
            termValue = termOptions.firstOrNull { it.isSelected }?.value
                ?: termOptions.firstOrNull()?.value
                ?: ""
        )
    }
}
