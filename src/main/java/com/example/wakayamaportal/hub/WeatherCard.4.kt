package com.example.wakayamaportal.hub

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import java.time.LocalDate
import java.time.ZoneId

@Composable
private fun WeatherWeek(days: List<WeatherDayForecast>) {
    val colors = LocalHubTheme.current
    val week = days.take(7)
    val today = LocalDate.now(ZoneId.of("Asia/Tokyo"))
    val firstDate = week.firstOrNull()?.date
    val lastDate = week.lastOrNull()?.date
    // Keyed on the week's first and last dates, so a forecast covering a different range drops the
    // selection; stored as a String so it survives saving.
    var selectedDate by rememberSaveable(firstDate, lastDate) { mutableStateOf<String?>(null) }
    val weeklyLow = week.mapNotNull { temperatureValue(it.lowTemperatureText) }.minOrNull()
    val weeklyHigh = week.mapNotNull { temperatureValue(it.highTemperatureText) }.maxOrNull()

    WeatherPanel {
        weekPanelContent(colors, week, selectedDate, today, weeklyLow, weeklyHigh) { date ->
            val nextSelectedDate = date.toString()
            // Tapping the already selected day clears the selection.
            selectedDate = if (selectedDate == nextSelectedDate) null else nextSelectedDate
        }
    }
}
