package com.example.wakayamaportal.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.deskInk
import com.example.wakayamaportal.ui.theme.deskLine
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.semantic
import com.example.wakayamaportal.ui.theme.pelbeNixShape

// The hourly weather section inside the weather panel: a horizontally scrolling list of hour
// cards, and the detail section for the hour that is selected.
@Composable
private fun ColumnScope.WeatherHoursContent(
    colors: PelbeNixThemeColors,
    hourly: List<WeatherHourForecast>,
    hourWidth: Dp,
    selectedHourIndex: MutableState<Int?>
) {
        Text(
            "これから24時間",
            style = MaterialTheme.typography.titleMedium,
            color = colors.primary
        )
        // Cards keep the fixed hourWidth and the row scrolls, so a long list never squeezes them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .testTag("weather-hourly"),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each card is keyed by its list index for both selection and test tags, so if the
            // list is reordered or refreshed, the selection moves to whatever hour now sits at
            // that index.
            hourly.forEachIndexed { index, hour ->
                val selected = selectedHourIndex.value == index
                // One shape is used for both clip and border so the desk outline follows the same
                // rounded corners as the highlight.
                val shape = pelbeNixShape(12)
                // Tapping the selected card sets the state to null, closing the detail section;
                // tapping any other card selects it. The selected flag is also exposed to
                // accessibility services, not just drawn as a background.
                Column(
                    modifier = Modifier
                        .width(hourWidth)
                        .clip(shape)
                        .background(if (selected) colors.semantic.infoSoft else Color.Transparent)
                        .then(
                            if (selected && isDesk(colors)) {
                                // Only the desk theme adds an outline to the selected card; the
                                // plain Modifier in the else branch leaves the chain unchanged.
                                Modifier.border(width = deskLine, color = deskInk, shape = shape)
                            } else {
                                Modifier
                            }
                        )
                        .semantics { this.selected = selected }
                        .clickable(
                            onClickLabel = "時間の詳しい予報を表示",
                            role = Role.Button
                        ) { selectedHourIndex.value = if (selected) null else index }
                        .testTag("weather-hour-$index")
                        .heightIn(min = 48.dp)
                        .padding(vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(hour.timeText, style = MaterialTheme.typography.bodyMedium, color = colors.muted)
                    WeatherConditionIcon(
                        hour.conditionText,
                        false,
                        Modifier.size(24.dp)
                    )
                    Text(
                        compactTemperature(hour.temperatureText),
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.primary
                    )
                    Text(
                        hour.precipitationProbabilityText,
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.semantic.info
                    )
                }
            }
        }
        Text(
            "横にスワイプ · 時間をタップして詳細",
            style = MaterialTheme.typography.bodySmall,
            color = colors.muted
        )
        // The selection is a position, not an hour, so it can outlive a shorter list; getOrNull
        // then shows no detail section instead of throwing.
        selectedHourIndex.value?.let { index ->
            hourly.getOrNull(index)?.let { hour ->
                HorizontalDivider(
                    color = colors.border.copy(alpha = 0.6f)
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("weather-hour-detail"),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The date is the part of dateTime before 'T'; if there is no 'T',
                    // substringBefore returns the whole string.
                    Text(
                        "${weatherDateName(hour.dateTime.substringBefore('T'))} ${hour.timeText} · ${hour.conditionText}",
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.primary
                    )
                    WeatherMetricGrid(
                        listOf(
                            "体感" to hour.apparentTemperatureText,
                            "降水量" to hour.precipitationAmountText,
                            "風" to hour.windText
                        )
                    )
                }
            }
        }
}
