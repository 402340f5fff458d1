package com.example.wakayamaportal.hub

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.deskInk
import com.example.wakayamaportal.ui.theme.deskLine
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.semantic
import com.example.wakayamaportal.ui.theme.pelbeNixShape
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Lists the forecasts in the order given, one tappable row per day. At most one row is expanded,
 * tracked by its date string in selectedDateState. An empty list shows only the header and the
 * hint text.
 */
@Composable
private fun ColumnScope.WeatherWeekContent(
    colors: PelbeNixThemeColors,
    forecasts: List<WeatherDayForecast>,
    selectedDateState: MutableState<String?>,
    today: LocalDate,
    weekMinTemperatureC: Double?,
    weekMaxTemperatureC: Double?,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "7日間の予報",
            modifier = Modifier.weight(1f),
            color = colors.primary,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = "最低 / 最高",
            color = colors.muted,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    Column {
        forecasts.forEachIndexed { index, day ->
            if (index > 0) HorizontalDivider(color = colors.border.copy(alpha = 0.5f))
            // An unparseable date becomes null instead of throwing. The row still renders: the
            // label falls back to the raw string and the weekday line is hidden.
            val date = runCatching { LocalDate.parse(day.date) }.getOrNull()
            // Selection compares raw date strings. If two entries share the same string, both
            // expand together.
            val selected = selectedDateState.value == day.date
            val rowShape = pelbeNixShape(10)

            // Animates the row's height change when the detail block appears or disappears.
            Column(Modifier.animateContentSize()) {
                val actionLabel = if (selected) "日の詳細を閉じる" else "日の詳細を開く"
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(rowShape)
                        .background(if (selected) colors.semantic.infoSoft else Color.Transparent)
                        .then(if (selected && colors.isDesk()) Modifier.border(deskLine, deskInk, rowShape) else Modifier)
                        .semantics {
                            // Screen readers hear the expanded state here. The click label below
                            // also switches between open and close.
                            stateDescription = if (selected) "詳細を表示中" else "詳細を閉じています"
                            contentDescription = "${weatherDateName(day.date)}の予報"
                        }
                        .clickable(role = Role.Button, onClickLabel = actionLabel) {
                            // Tapping the open row collapses it. Tapping any other row replaces
                            // the selection, so the previously open row closes.
                            selectedDateState.value = if (selected) null else day.date
                        }
                        .testTag("weather-day-${day.date}")
                        .heightIn(min = 56.dp)
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {

                    Column(
                        modifier = Modifier.weight(0.85f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // A null date never equals today, so unparseable entries skip "今日" and
                        // show their raw text. Parsed dates show month/day without zero padding,
                        // for example "3/5".
                        val dateLabel = when {
                            date == today -> "今日"
                            date != null -> "${date.monthValue}/${date.dayOfMonth}"
                            else -> day.date
                        }
                        Text(
                            text = dateLabel,
                            color = colors.primary,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        if (date != null) {
                            // With Locale.JAPAN, "E" gives the short Japanese weekday name.
                            Text(
                                text = date.format(DateTimeFormatter.ofPattern("E", Locale.JAPAN)),
                                color = colors.muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }

                    // Grows with the font scale so larger text still fits, never narrower than 34dp
                    Column(
                        modifier = Modifier.widthIn(min = (34f * LocalDensity.current.fontScale.coerceAtLeast(1f)).dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        WeatherConditionIcon(conditionText = day.conditionText, tinted = false, modifier = Modifier.size(22.dp))
                        Text(
                            text = day.precipitationProbabilityText,
                            color = colors.semantic.info,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }

                    // The weights 0.85 and 1.35 split only the width left after the fixed-width
                    // icon column and the arrow.
                    Column(
                        modifier = Modifier.weight(1.35f),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                text = compactTemperature(day.lowTemperatureText),
                                color = colors.muted,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Text(
                                text = compactTemperature(day.highTemperatureText),
                                color = colors.primary,
                                style = MaterialTheme.typography.titleSmall,
                            )
                        }
                        // Every row gets the same week-wide minimum and maximum, not values for
                        // its own day.
                        WeatherTemperatureRange(
                            forecast = day,
                            weekMinTemperatureC = weekMinTemperatureC,
                            weekMaxTemperatureC = weekMaxTemperatureC,
                        )
                    }

                    // The arrow points up while the detail block is open, and right while it is
                    // closed.
                    AppIcon(if (selected) UiSymbol.ArrowUp else UiSymbol.ChevronRight, modifier = Modifier.size(16.dp), color = colors.muted)
                }
                // The detail block is composed only for the selected day, so collapsed rows hold
                // no detail content.
                if (selected) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp, vertical = 10.dp)
                            .testTag("weather-day-detail-${day.date}"),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            text = "${weatherDateName(day.date)} · ${day.conditionText}",
                            color = colors.primary,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        WeatherMetricGrid(
                            listOf(
                                "降水量" to day.precipitationAmountText,
                                "最大風速" to day.windText,
                                "日の出" to day.sunriseText,
                                "日の入り" to day.sunsetText,
                                "UV（最大）" to day.uvIndexText,
                            ),
                        )
                    }
                }
            }
        }
    }

    Text(
        text = "日付をタップして雨量や風などを確認",
        color = colors.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}
