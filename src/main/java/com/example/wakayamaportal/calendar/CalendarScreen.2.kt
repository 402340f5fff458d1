package com.example.wakayamaportal.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import java.time.format.DateTimeFormatter
import java.util.Locale

// Steps back by one day in day mode, otherwise by one month.
private fun selectPrevious(
    model: CalendarViewModel,
    dayMode: MutableState<Boolean>,
    state: State<CalendarUiState>,
) {
    val ui = state.value
    // java.time clamps to the month's length, so stepping back a month from day 31 into a 30-day
    // month lands on day 30.
    model.select(if (dayMode.value) ui.selectedDate.minusDays(1) else ui.selectedDate.minusMonths(1))
}

// Steps forward by one day in day mode, otherwise by one month.
private fun selectNext(
    model: CalendarViewModel,
    dayMode: MutableState<Boolean>,
    state: State<CalendarUiState>,
) {
    val ui = state.value
    // Same clamping as above: day 31 plus one month into a 30-day month gives day 30.
    model.select(if (dayMode.value) ui.selectedDate.plusDays(1) else ui.selectedDate.plusMonths(1))
}

@Composable
private fun MonthGridContent(model: CalendarViewModel, state: State<CalendarUiState>) {
    Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Remembered per model so the grid receives the same callback instance across
        // recompositions; a fresh method reference each time would count as a changed parameter.
        CalendarMonthGrid(state.value, remember(model) { model::select })
    }
}

@Composable
private fun SelectedDayContent(
    events: List<Any>,
    day: CalendarDayState?,
    colors: PelbeNixThemeColors,
    dayMode: MutableState<Boolean>,
    state: State<CalendarUiState>,
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = if (dayMode.value) {
                "${events.size}件の予定"
            } else {
                val ui = state.value
                // Locale.JAPAN makes E render a Japanese weekday abbreviation.
                ui.selectedDate.format(DateTimeFormatter.ofPattern("M月d日（E）", Locale.JAPAN)) + " の予定"
            },
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = when (day?.coverage) {
                CalendarCoverage.SYNCED -> "大学カレンダーの同期済み日です。"
                CalendarCoverage.TIMETABLE -> "時間割からの見込みです。休講・授業日は未確認です。"
                else -> "大学予定の同期状況は不明です。空欄でも休講を意味しません。"
            },
            color = colors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        if (events.isEmpty()) {
            Text("この日の予定はありません", color = colors.muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
