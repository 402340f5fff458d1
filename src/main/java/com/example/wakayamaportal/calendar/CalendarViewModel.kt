/*
 * Keeps one calendar screen's state as a StateFlow: the selected date sits in SavedStateHandle,
 * and a month snapshot is loaded from CalendarService on the IO dispatcher. refresh reloads the
 * snapshot for the selected date, and execute sends a command and then reloads. A generation
 * counter lets only the newest load write its result. While isProcessing is true, select and
 * execute do nothing.
 */
package com.example.wakayamaportal.calendar

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CalendarViewModel(
    app: Application,
    private val saved: SavedStateHandle
) : AndroidViewModel(app) {

    private val service: CalendarService =
        AndroidCalendarSource(app).service()

    private val _state = MutableStateFlow(
        CalendarUiState(month = YearMonth.from(initialDate()), initialDate(), isProcessing = true)
    )

    val state: StateFlow<CalendarUiState> = _state.asStateFlow()

    // Bumped on every load so that results of superseded refreshes are dropped.
    private var generation = 0
    /**
     * Pre-incremented for each receipt, so two results of the same command and outcome still
     * differ by id.
     */
    private var commandReceiptId = 0L

    init { refresh() }

    /**
     * Missing or unparsable saved text falls back to today in CalendarCampusZone, so the saved
     * "date" is the only source of the selection.
     */
    private fun initialDate(): LocalDate =
        runCatching { LocalDate.parse(saved.get<String>("date")) }.getOrNull()
            ?: LocalDate.now(CalendarCampusZone)

    fun select(date: LocalDate) {
        // Selecting during a load is ignored rather than queued.
        if (_state.value.isProcessing) return
        saved["date"] = date.toString()
        refresh()
    }

    fun refresh() {
        // Captured per call; the coroutine compares it with the counter when it finishes, so a
        // slower earlier load cannot overwrite a newer one.
        val requestId = ++generation
        val selected = initialDate()
        _state.value = _state.value.copy(isProcessing = true)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    service.snapshot(YearMonth.from(selected), selected)
                }
            }.onSuccess { loaded ->
                if (requestId == generation) {
                    // The loaded snapshot replaces the whole state but keeps the last command
                    // receipt.
                    _state.value = loaded.copy(commandResult = _state.value.commandResult)
                }
            }.onFailure { throwable ->
                if (requestId == generation) {
                    _state.value = _state.value.copy(
                        isProcessing = false,
                        errorMessage = throwable.message ?: "予定を読み込めませんでした。"
                    )
                }
            }
        }
    }

    fun execute(command: CalendarCommand, revision: String = _state.value.revision) {
        // While errorMessage is non-null, commands are refused.
        if (_state.value.isProcessing || _state.value.errorMessage != null) return
        // Invalidates any refresh still running, so its snapshot cannot land after this command's
        // result.
        generation += 1
        _state.value = _state.value.copy(isProcessing = true)
        viewModelScope.launch {
            val commandResult = runCatching {
                withContext(Dispatchers.IO) { service.execute(command, revision) }
            }
            val receipt = CalendarCommandResult(
                ++commandReceiptId,
                command,
                commandResult.isSuccess,
                commandResult.exceptionOrNull()?.message
            )
            // A failed command only records its receipt and clears isProcessing; nothing is
            // reloaded.
            if (commandResult.isFailure) {
                _state.value = _state.value.copy(isProcessing = false, commandResult = receipt)
                return@launch
            }
            runCatching {
                withContext(Dispatchers.IO) { service.snapshot(YearMonth.from(initialDate()), initialDate()) }
            }.onSuccess {
                _state.value = it.copy(commandResult = receipt)
            }.onFailure {
                // The command succeeded but the reload failed: the receipt is kept, and the error
                // text blocks further execute calls.
                _state.value = _state.value.copy(
                    isProcessing = false,
                    errorMessage = "変更は保存しましたが、一覧の再読み込みに失敗しました。${it.message}",
                    commandResult = receipt
                )
            }
        }
    }
}
