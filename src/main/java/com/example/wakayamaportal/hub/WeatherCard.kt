/*
 * Renders the hub's weather card as stateless Compose UI driven by a WeatherSnapshot. The caller
 * holds the snapshot, the loading and error flags, the expanded flag and the location mode, and
 * gets back toggle, mode change, refresh and edit events. CompactWeatherCard always shows the
 * current summary, and when expanded it adds the hourly strip, the seven-day list and the
 * current-conditions grid, each wrapped in WeatherPanel. Hour and day selections live in
 * rememberSaveable state owned by WeatherHours and WeatherWeek and are handed down as
 * MutableState. Parsing helpers turn the snapshot's preformatted text back into numbers, dates and
 * icons, and WeatherPreview is a separate one-row tappable summary.
 */
package com.example.wakayamaportal.hub

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.ui.theme.DeskInk
import com.example.wakayamaportal.ui.theme.DeskLine
import com.example.wakayamaportal.ui.theme.PelbeNixSurface
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.pelbeNixShape
import com.example.wakayamaportal.ui.theme.semantic
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Stateless: it draws only from its parameters and reports user actions through the callbacks. The
 * saved-place mode and the edit button appear only when savedPlaceLabel and onEditPlace are
 * non-null. With showHeader false, the title and the expand toggle are hidden, so expansion can
 * then change only through the expanded parameter.
 */
@Composable
fun CompactWeatherCard(
    snapshot: WeatherSnapshot?,
    loading: Boolean,
    error: String?,
    expanded: Boolean,
    locationMode: WeatherLocationMode,
    onToggleExpanded: () -> Unit,
    onLocationModeChange: (WeatherLocationMode) -> Unit,
    onRefresh: () -> Unit,
    savedPlaceLabel: String? = null,
    onEditPlace: (() -> Unit)? = null,
    showHeader: Boolean = true,
) {
    // Hub theme colors from the composition; every panel and helper below reads the same local, so
    // they all follow the desk or standard palette together.
    val colors = LocalHubTheme.current
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (showHeader) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("天気", modifier = Modifier.weight(1f), color = colors.primary, style = MaterialTheme.typography.headlineSmall)
                TextButton(onClick = onToggleExpanded, modifier = Modifier.heightIn(min = 48.dp)) {
                    Text(if (expanded) "閉じる" else "詳細", style = MaterialTheme.typography.labelLarge)
                }
            }
        }
        // Builds two or three label-to-mode pairs. SAVED is added only when savedPlaceLabel is
        // non-null, so the order is always current location, campus, then saved.
        val modes = listOf("現在地" to WeatherLocationMode.CURRENT, "和大" to WeatherLocationMode.CAMPUS) +
            listOfNotNull(if (savedPlaceLabel != null) "登録地点" to WeatherLocationMode.SAVED else null)
        // indexOfFirst gives -1 when locationMode has no entry, for example SAVED while
        // savedPlaceLabel is null. coerceAtLeast(0) then highlights the first segment instead of
        // passing -1. A tap maps the segment index back through the same list to a mode.
        AppSegmentedControl(modes.map { it.first }, modes.indexOfFirst { it.second == locationMode }.coerceAtLeast(0), { index -> onLocationModeChange(modes[index].second) }, Modifier.fillMaxWidth())
        // Loading and error are shown independently of the snapshot, so a stale forecast can
        // appear together with a progress bar or an error line.
        if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error?.let { Text(it, color = colors.danger, style = MaterialTheme.typography.bodyMedium) }

        // With no snapshot the card shows only a status sentence: a fetching message while
        // loading, otherwise a prompt to check the place and refresh.
        if (snapshot == null) {
            Text(
                if (loading) "予報を取得しています" else "予報を取得できていません。地点を確認して更新してください。",
                color = colors.muted,
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(snapshot.placeLabel, color = colors.primary, style = MaterialTheme.typography.titleMedium)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(snapshot.temperatureText, color = colors.primary, style = MaterialTheme.typography.displayMedium.copy(fontWeight = FontWeight.Normal))
                    WeatherConditionIcon(snapshot.conditionText, false, modifier = Modifier.size(36.dp))
                }
                Text(snapshot.conditionText, color = colors.primary, style = MaterialTheme.typography.bodyMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Blank high or low texts are shown as a dash so the label never stands alone.
                    Text("最高 ${snapshot.dailyMaxTemperatureText.ifBlank { "—" }}", color = colors.muted, style = MaterialTheme.typography.bodyMedium)
                    Text("最低 ${snapshot.dailyMinTemperatureText.ifBlank { "—" }}", color = colors.muted, style = MaterialTheme.typography.bodyMedium)
                }
                // The advice line is omitted entirely when the advice is blank, rather than
                // leaving an empty gap.
                if (snapshot.shortAdvice.isNotBlank()) Text(snapshot.shortAdvice, color = colors.semantic.info, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
            }
            // Expanded mode adds the hourly and weekly panels only when their lists are non-empty,
            // but the current-conditions panel is always added.
            if (expanded) {
                // 地点が変わったら時間別・週間の予報をまとめて作り直す
                key(snapshot.placeLabel) {
                    if (snapshot.hourly.isNotEmpty()) WeatherHours(snapshot.hourly)
                    if (snapshot.daily.isNotEmpty()) WeatherWeek(snapshot.daily)
                }
                WeatherConditions(snapshot)
            }
            // The formatter is pinned to Tokyo time and the Japanese locale, so the month/day and
            // 24-hour time do not depend on the device's zone. checkedAtMillis is read as epoch
            // milliseconds. A new formatter is built on every recomposition.
            val checked = SimpleDateFormat("M/d HH:mm", Locale.JAPAN).apply { timeZone = TimeZone.getTimeZone("Asia/Tokyo") }.format(Date(snapshot.checkedAtMillis))
            // A stale snapshot gets a saved-forecast prefix before the update time, so the user
            // can tell cached data from a fresh fetch.
            Text((if (snapshot.isStale) "保存済みの予報 · " else "") + "更新 $checked", color = colors.muted, style = MaterialTheme.typography.bodySmall)
        }
        // End-aligned FlowRow, so the buttons wrap onto a new line instead of clipping at large
        // font sizes. Refresh is disabled while loading to avoid overlapping requests.
        FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            onEditPlace?.let { TextButton(onClick = it, modifier = Modifier.heightIn(min = 48.dp)) { Text("地点を編集") } }
            TextButton(onClick = onRefresh, enabled = !loading, modifier = Modifier.heightIn(min = 48.dp)) { Text("更新を再試行") }
        }
        // Source attribution line, shown in every state, including when no snapshot exists.
        Text("天気情報：Open-Meteo", color = colors.muted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Invokes the callback with the second element of the pair at index i. An index outside the list
 * throws IndexOutOfBoundsException.
 */
private fun compactWeatherCardItem(function: (Any?) -> Unit, list: List<Pair<*, Any?>>, i: Int) {
    function(list[i].second)
}

/**
 * Two actions for a FlowRow. Edit appears only with a callback, and its label is for registering
 * when isWeatherHours is null and for changing otherwise. Refresh shows an in-progress label and
 * is disabled while updating.
 */
@Composable
private fun FlowRowScope.compactWeatherCardActions(
    onEdit: (() -> Unit)?,
    updating: Boolean,
    onRefresh: () -> Unit,
    isWeatherHours: String?,
) {
    if (onEdit != null) AppAction(if (isWeatherHours == null) "地点を登録" else "地点を変更", onEdit, symbol = UiSymbol.Edit)
    AppAction(if (updating) "更新中…" else "更新", onRefresh, enabled = !updating, tone = ActionTone.INFO, symbol = UiSymbol.Refresh)
}

/**
 * Shared frame for the hourly, weekly and conditions sections: a full-width surface with a 16
 * shape, 12dp padding and 10dp spacing between children.
 */
@Composable
private fun WeatherPanel(content: @Composable ColumnScope.() -> Unit) {
    val colors = LocalHubTheme.current
    PelbeNixSurface(
        modifier = Modifier.fillMaxWidth(),
        shape = pelbeNixShape(16),
        color = colors.surface,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            content()
        }
    }
}

/** 時間予報＝横スクロールの時刻カード（最大24件）。選んだ時間は先頭と末尾の時刻ごとに保存する。 */
@Composable
private fun WeatherHours(hours: List<WeatherHourForecast>) {
    val colors = LocalHubTheme.current
    // At most 24 cards; a longer hourly list is cut off here, and indices below refer to this
    // trimmed list.
    val items = hours.take(24)
    // fontScale is clamped to at least 1, so cards widen with larger text but never shrink below
    // 64dp. A scale of 1.3 gives 83.2dp.
    val scale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    val cardWidth = 64.dp * scale
    // Keyed on the first and last hour, so the selected hour resets to null whenever the forecast
    // window shifts.
    val selectedHourIndex = rememberSaveable(items.firstOrNull()?.dateTime, items.lastOrNull()?.dateTime) {
        mutableStateOf<Int?>(null)
    }
    WeatherPanel {
        WeatherHoursContent(colors, items, cardWidth, selectedHourIndex)
    }
}

// The hourly weather section inside the weather panel: a horizontally scrolling list of hour
// cards, and the detail section for the hour that is selected.
@Composable
private fun ColumnScope.WeatherHoursContent(
    colors: PelbeNixThemeColors,
    hourly: List<WeatherHourForecast>,
    hourWidth: Dp,
    selectedHourIndex: MutableState<Int?>
) {
        // The section heading is fixed text and does not change when fewer than 24 hours are
        // available.
        Text(
            "これから24時間",
            style = MaterialTheme.typography.titleMedium,
            color = colors.primary
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .testTag("weather-hourly"),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            hourly.forEachIndexed { index, hour ->
                val selected = selectedHourIndex.value == index
                val shape = pelbeNixShape(12)
                // Each card toggles the selection: tapping the selected index clears it, and
                // tapping another replaces it. The selected flag is exposed to accessibility, and
                // each card gets a test tag with its index.
                Column(
                    modifier = Modifier
                        .width(hourWidth)
                        .clip(shape)
                        .background(if (selected) colors.semantic.infoSoft else Color.Transparent)
                        .then(
                            if (selected && colors.isDesk) {
                                // The ink border is drawn only in the desk theme. Other themes
                                // mark selection with the soft info background alone.
                                Modifier.border(width = DeskLine, color = DeskInk, shape = shape)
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
                    // Temperatures pass through compactTemperature, so the narrow card shows °
                    // instead of ℃ and a dash for blank values.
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
        // getOrNull guards against a saved index that no longer fits the list. Nothing is drawn in
        // that case, instead of throwing.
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
                    // Takes the date part before 'T' of the hour's date-time. A value without 'T'
                    // is passed whole, and weatherDateName falls back to the raw text if parsing
                    // fails.
                    Text(
                        "${weatherDateName(hour.dateTime.substringBefore('T'))} ${hour.timeText} · ${hour.conditionText}",
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.primary
                    )
                    // Three metrics, so WeatherMetricGrid lays out a full first row and a
                    // half-width second row.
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

@Composable
private fun WeatherWeek(days: List<WeatherDayForecast>) {
    val colors = LocalHubTheme.current
    // Only the first seven days are listed. The week range and the selection key are both taken
    // from this trimmed list.
    val week = days.take(7)
    // Today is taken in Tokyo time, so the today label matches the forecast region rather than the
    // device zone.
    val today = LocalDate.now(ZoneId.of("Asia/Tokyo"))
    val firstDate = week.firstOrNull()?.date
    val lastDate = week.lastOrNull()?.date
    // Selection is stored as the day's date string, and it is reset whenever the first or last
    // date of the week changes.
    val selectedDate = rememberSaveable(firstDate, lastDate) { mutableStateOf<String?>(null) }
    // Weekly bounds come from the lowest low and the highest high. Unparseable days are skipped,
    // and if none parse the bound is null, which hides every range bar.
    val weeklyLow = week.mapNotNull { temperatureValue(it.lowTemperatureText) }.minOrNull()
    val weeklyHigh = week.mapNotNull { temperatureValue(it.highTemperatureText) }.maxOrNull()

    WeatherPanel {
        // Tapping the already selected day clears the selection (inside WeatherWeekContent).
        WeatherWeekContent(colors, week, selectedDate, today, weeklyLow, weeklyHigh)
    }
}

/**
 * Lists the days as tappable rows that expand in place to show a detail grid. The range bars use
 * the weekly minimum and maximum, so all rows share one scale.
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
            // A date that does not parse as ISO yields null. The row then shows the raw string and
            // no weekday line, instead of failing.
            val date = runCatching { LocalDate.parse(day.date) }.getOrNull()
            // Matching on the date string means the selection follows the day even if rows shift
            // position.
            val selected = selectedDateState.value == day.date
            val rowShape = pelbeNixShape(10)

            // animateContentSize animates the height change as the detail block below the row
            // appears or disappears.
            Column(Modifier.animateContentSize()) {
                val actionLabel = if (selected) "日の詳細を閉じる" else "日の詳細を開く"
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(rowShape)
                        .background(if (selected) colors.semantic.infoSoft else Color.Transparent)
                        .then(if (selected && colors.isDesk) Modifier.border(DeskLine, DeskInk, rowShape) else Modifier)
                        .semantics {
                            // State and content descriptions let screen readers announce the date
                            // and whether the detail is open, since the visible label may only say
                            // today.
                            stateDescription = if (selected) "詳細を表示中" else "詳細を閉じています"
                            contentDescription = "${weatherDateName(day.date)}の予報"
                        }
                        .clickable(role = Role.Button, onClickLabel = actionLabel) {
                            // Selecting a day replaces any other selection, so at most one day is
                            // expanded at a time.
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
                        // Today's row gets a today label. Other parsed dates show month/day, and
                        // unparsed ones show the raw text.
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
                            // Short Japanese weekday name from the E pattern, shown only for
                            // parsed dates.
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
                        WeatherConditionIcon(conditionText = day.conditionText, loading = false, modifier = Modifier.size(22.dp))
                        Text(
                            text = day.precipitationProbabilityText,
                            color = colors.semantic.info,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }

                    // The temperature column is given the largest weight (1.35 vs 0.85 for the
                    // date), so the range bar has room.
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
                        // The bar for this day is placed on the shared weekly scale, so bars can
                        // be compared between rows.
                        WeatherTemperatureRange(
                            forecast = day,
                            minimum = weekMinTemperatureC,
                            maximum = weekMaxTemperatureC,
                        )
                    }

                    // The trailing icon reflects the expanded state: an up arrow while the detail
                    // is open, a chevron otherwise.
                    AppIcon(if (selected) UiSymbol.ArrowUp else UiSymbol.ChevronRight, modifier = Modifier.size(16.dp), tint = colors.muted)
                }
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
                        // Five metrics fill two full rows and a half-width third row in
                        // WeatherMetricGrid.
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

    // The hint stays below the list whether or not a day is selected.
    Text(
        text = "日付をタップして雨量や風などを確認",
        color = colors.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}

// Draws the day's low-to-high span as a bar over a faint track covering minimum..maximum.
@Composable
private fun WeatherTemperatureRange(
    forecast: WeatherDayForecast,
    minimum: Double?,
    maximum: Double?
) {
    val colors = LocalHubTheme.current
    // The day's low and high are parsed from their texts. If either of them or either weekly bound
    // is missing, nothing is drawn.
    val low = temperatureValue(forecast.lowTemperatureText)
    val high = temperatureValue(forecast.highTemperatureText)
    if (low == null || high == null || minimum == null || maximum == null) return
    // The span is at least 1 degree, which avoids division by zero when every day has the same
    // temperature. With minimum 10 and maximum 20 the range is 10.
    val range = (maximum - minimum).coerceAtLeast(1.0)
    // The draw lambda is remembered on the colors and numbers, so it is rebuilt only when one of
    // them changes.
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(4.dp),
        onDraw = remember(colors, low, minimum, range, high) {
            {
                val track = colors.primary.copy(alpha = 0.08f)
                // The track is drawn first with a round cap and a stroke as thick as the canvas,
                // so the day's bar is painted over it.
                drawLine(track, Offset(0f, size.height / 2f), Offset(size.width, size.height / 2f), size.height, StrokeCap.Round)
                // The positions are fractions of the range, clamped to 0..1. With range 10 from
                // 10, a low of 12 starts at 0.2 of the width and a high of 18 ends at 0.8.
                val start = (((low - minimum) / range).coerceIn(0.0, 1.0) * size.width).toFloat()
                val end = (((high - minimum) / range).coerceIn(0.0, 1.0) * size.width).toFloat()
                drawLine(colors.semantic.info, Offset(start, size.height / 2f), Offset(end, size.height / 2f), size.height, StrokeCap.Round)
            }
        }
    )
}

@Composable
private fun WeatherConditions(snapshot: WeatherSnapshot) {
    val colors = LocalHubTheme.current
    // Finds today's daily entry by comparing with LocalDate's ISO text in Tokyo time, so it
    // matches only dates written in that form.
    val forecast = snapshot.daily.firstOrNull { it.date == LocalDate.now(ZoneId.of("Asia/Tokyo")).toString() }
    WeatherPanel {
        Text("現在の詳しい状況", color = colors.primary, style = MaterialTheme.typography.titleMedium)
        // Eight metrics give four full rows. UV falls back to a dash when no daily entry is for
        // today.
        WeatherMetricGrid(
            listOf(
                "体感" to snapshot.apparentTemperatureText,
                "湿度" to snapshot.humidityText,
                "風" to weatherWindSummary(snapshot),
                "気圧" to snapshot.pressureText,
                "視程" to snapshot.visibilityText,
                "雲量" to snapshot.cloudCoverText,
                "UV（今日の最大）" to (forecast?.uvIndexText ?: "—"),
                "降水量（現在）" to snapshot.currentPrecipitationText
            )
        )
        // The sunrise and sunset block is shown only when today's daily entry is found.
        if (forecast != null) {
            HorizontalDivider(color = colors.border.copy(alpha = 0.5f))
            Text("日の出・日の入り", color = colors.primary, style = MaterialTheme.typography.titleSmall)
            WeatherMetricGrid(listOf("日の出" to forecast.sunriseText, "日の入り" to forecast.sunsetText))
        }
    }
}

@Composable
private fun WeatherMetricGrid(values: List<Pair<String, String>>) {
    val colors = LocalHubTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Metrics are laid out two per row in list order. Five items give rows of 2, 2 and 1.
        values.chunked(2).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { (label, value) ->
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(label, color = colors.muted, style = MaterialTheme.typography.bodySmall)
                        Text(value, color = colors.primary, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                    }
                }
                // Keeps a lone metric in the last row at half width.
                if (row.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

private fun weatherWindSummary(snapshot: WeatherSnapshot): String {
    // Drops everything up to the last 風 in the wind text and keeps the remainder. A text without
    // that character is kept whole. For example, a text ending in 風 3m/s leaves 3m/s, which is
    // joined after the direction.
    return listOf(snapshot.windDirectionText, snapshot.windText.substringAfterLast("風").trim())
        .filter { it.isNotBlank() && it != "—" && it != "--" }
        .joinToString(" ")
        .ifBlank { "—" }
}

private fun compactTemperature(value: String): String {
    // Blank becomes a dash, and ℃ becomes ° for compact display.
    return value.ifBlank { "—" }.replace("℃", "°")
}

private fun temperatureValue(value: String): Double? {
    return value.removeSuffix("℃")
        .removeSuffix("°")
        .trim()
        .toDoubleOrNull()
        ?.takeIf { it.isFinite() }
}

private fun weatherDateName(value: String): String {
    // Formats an ISO date as month/day with a short Japanese weekday in full-width parentheses.
    // Any parse failure returns the input unchanged.
    return runCatching {
        LocalDate.parse(value).format(DateTimeFormatter.ofPattern("M/d（E）", Locale.JAPAN))
    }.getOrDefault(value)
}

// Draws the icon for a weather condition: a desk pixel icon, or a cloud with thunder,
// rain or snow marks, or a plain sun or cloud.
@Composable
private fun WeatherConditionIcon(
    conditionText: String?,
    loading: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubTheme.current
    // Conditions are detected by substring in the condition text. A null text matches none of them
    // and falls through to the plain cloud.
    val isThunder = conditionText != null && conditionText.contains("雷")
    val isRain = conditionText != null && conditionText.contains("雨")
    val isSnow = conditionText != null && conditionText.contains("雪")
    Box(
        modifier = modifier.semantics { contentDescription = conditionText ?: "天気" },
        contentAlignment = Alignment.Center,
    ) {
        // The branches are checked in order: loading, desk theme, thunder, rain or snow, then sun
        // or cloud. So a text with both thunder and rain gets only the bolt, and the desk theme
        // ignores the flags.
        when {
            loading -> Text(text = "…", color = colors.muted, style = MaterialTheme.typography.bodyMedium)
            colors.isDesk -> {
                val weather = deskWeatherFor(conditionText)
                Canvas(modifier = Modifier.fillMaxSize()) { drawDeskWeather(weather) }
            }
            isThunder -> {
                // 雷は雲に稲妻を重ねて描く。
                AppIcon(UiSymbol.Cloud, modifier = Modifier.fillMaxSize().padding(bottom = 6.dp), tint = colors.muted)
                androidx.compose.foundation.Canvas(modifier = Modifier.fillMaxSize()) {
                    val bolt = colors.semantic.caution
                    // The bolt is a three-segment zigzag near the center, running from 62% to 96%
                    // of the height with 1.5 to 2dp sideways offsets.
                    val cx = size.width * 0.52f
                    val p1 = androidx.compose.ui.geometry.Offset(cx + 2.dp.toPx(), size.height * 0.62f)
                    val p2 = androidx.compose.ui.geometry.Offset(cx - 2.dp.toPx(), size.height * 0.80f)
                    val p3 = androidx.compose.ui.geometry.Offset(cx + 1.5.dp.toPx(), size.height * 0.80f)
                    val p4 = androidx.compose.ui.geometry.Offset(cx - 1.5.dp.toPx(), size.height * 0.96f)
                    drawLine(bolt, p1, p2, strokeWidth = 1.8.dp.toPx(), cap = androidx.compose.ui.graphics.StrokeCap.Round)
                    drawLine(bolt, p2, p3, strokeWidth = 1.8.dp.toPx(), cap = androidx.compose.ui.graphics.StrokeCap.Round)
                    drawLine(bolt, p3, p4, strokeWidth = 1.8.dp.toPx(), cap = androidx.compose.ui.graphics.StrokeCap.Round)
                }
            }
            isRain || isSnow -> {
                AppIcon(UiSymbol.Cloud, modifier = Modifier.fillMaxSize().padding(bottom = 6.dp), tint = colors.muted)
                androidx.compose.foundation.Canvas(modifier = Modifier.fillMaxSize()) {
                    val info = colors.semantic.info
                    // Three marks at 32%, 50% and 68% of the width, all at 82% of the height,
                    // under the cloud.
                    listOf(0.32f, 0.5f, 0.68f).forEach { fx ->
                        val x = size.width * fx
                        val y = size.height * 0.82f
                        // If snow is present, even together with rain, each mark is a 4dp plus
                        // sign. Otherwise it is a short stroke leaning 1dp to the left.
                        if (isSnow) {
                            drawLine(info, androidx.compose.ui.geometry.Offset(x - 2.dp.toPx(), y), androidx.compose.ui.geometry.Offset(x + 2.dp.toPx(), y), strokeWidth = 1.dp.toPx(), cap = androidx.compose.ui.graphics.StrokeCap.Round)
                            drawLine(info, androidx.compose.ui.geometry.Offset(x, y - 2.dp.toPx()), androidx.compose.ui.geometry.Offset(x, y + 2.dp.toPx()), strokeWidth = 1.dp.toPx(), cap = androidx.compose.ui.graphics.StrokeCap.Round)
                        } else {
                            drawLine(info, androidx.compose.ui.geometry.Offset(x, y - 2.dp.toPx()), androidx.compose.ui.geometry.Offset(x - 1.dp.toPx(), y + 2.dp.toPx()), strokeWidth = 1.5.dp.toPx(), cap = androidx.compose.ui.graphics.StrokeCap.Round)
                        }
                    }
                }
            }
            else -> AppIcon(
                symbol = if (conditionText != null && conditionText.contains("晴")) UiSymbol.Sun else UiSymbol.Cloud,
                modifier = Modifier.fillMaxSize(),
                tint = if (conditionText != null && conditionText.contains("晴")) colors.semantic.caution else colors.muted,
            )
        }
    }
}

@Composable
internal fun WeatherPreview(
    snapshot: WeatherSnapshot?,
    loading: Boolean,
    error: String?,
    onOpen: () -> Unit,
) {
    val colors = LocalHubTheme.current
    // Corners are tighter in the desk theme, which also adds the ink border below.
    val shape = RoundedCornerShape(if (colors.isDesk) 8.dp else 14.dp)
    // An error counts only when there is no snapshot. With cached data, the label shows saved if
    // stale and details otherwise, even if an error is set.
    val status = when {
        error != null && snapshot == null -> "再試行"
        snapshot?.isStale == true -> "保存済み"
        else -> "詳細"
    }
    // The danger color goes with the retry label and uses the same condition, so the label and its
    // color always change together.
    val statusColor = if (error != null && snapshot == null) colors.danger else colors.muted
    // The clip comes before clickable, so the press ripple follows the rounded shape. The 48dp
    // minimum height keeps the touch target large enough.
    Surface(
        modifier = Modifier
            .clip(shape)
            .heightIn(min = 48.dp)
            .semantics {
                contentDescription = "天気の詳細を開く"
            }
            .clickable(role = Role.Button, onClick = onOpen),
        shape = shape,
        color = colors.surface,
        border = if (colors.isDesk) BorderStroke(DeskLine, DeskInk) else null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Passing loading replaces the icon with an ellipsis while a fetch runs, even if an
            // older snapshot exists.
            WeatherConditionIcon(
                conditionText = snapshot?.conditionText,
                loading = loading,
                modifier = Modifier.size(26.dp),
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Without a snapshot the first line falls back to the generic weather label, and
                // maxLines keeps both lines to one row each.
                Text(
                    snapshot?.temperatureText ?: "天気",
                    color = colors.primary,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    status,
                    color = statusColor,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
