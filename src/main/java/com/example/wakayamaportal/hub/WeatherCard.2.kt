package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.ui.theme.PelbeNixSurface
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.pelbeNixShape
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Throws if i is outside the list.
 */
private fun compactWeatherCardItem(function: (Any?) -> Unit, list: List<Pair<*, Any?>>, i: Int) {
    function(list[i].second)
}

@Composable
private fun FlowRowScope.compactWeatherCardActions(
    onEdit: (() -> Unit)?,
    updating: Boolean,
    onRefresh: () -> Unit,
    isWeatherHours: String?,
) {
    // The edit action is shown only when onEdit is given, and it reads "register" until
    // isWeatherHours is set.
    if (onEdit != null) AppAction(if (isWeatherHours == null) "地点を登録" else "地点を変更", onEdit, symbol = UiSymbol.Edit)
    // The refresh action is disabled while an update runs, so taps cannot start overlapping
    // refreshes.
    AppAction(if (updating) "更新中…" else "更新", onRefresh, enabled = !updating, tone = ActionTone.INFO, symbol = UiSymbol.Refresh)
}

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

/** 時間予報＝横スクロールの時刻カード（最大24件）。アンカーは先頭と末尾の時刻ごとに保存する。 */
@Composable
private fun WeatherHours(hours: List<WeatherHourForecast>) {
    val colors = LocalHubTheme.current
    val items = hours.take(24)
    // Cards grow with large text but never shrink below 64dp; for example, a font scale of 1.3
    // gives 83.2dp and 0.85 stays at 64dp.
    val scale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    val cardWidth = 64.dp * scale
    // Keyed on the first and last hour, so the saved anchor resets to null, and the list starts at
    // index 0, whenever the forecast window shifts.
    val anchor by rememberSaveable(items.firstOrNull()?.dateTime, items.lastOrNull()?.dateTime) {
        mutableStateOf<Int?>(null)
    }
    WeatherPanel {
        // The key joins the epoch time with every shown value, so a change to any displayed field
        // gives the item a new identity.
        AnchoredHorizontalList(
            items = items,
            key = { "${it.dateTime.toEpochMilliseconds()}-${it.temperature}-${it.weatherCode}-${it.isDay}-${it.precipitationProbability}" },
            cardWidth = cardWidth,
            spacing = 8.dp,
            modifier = Modifier.fillMaxWidth(),
            step = 1,
            initialIndex = anchor ?: 0,
            alignment = Alignment.Start,
        ) { h ->
            PelbeNixSurface(
                modifier = Modifier.width(cardWidth),
                shape = pelbeNixShape(10),
                color = colors.surfaceHigh,
            ) {
                Column(
                    modifier = Modifier.padding(vertical = 8.dp, horizontal = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Shows the hour in the device's current system time zone.
                    Text(h.dateTime.toLocalDateTime(TimeZone.currentSystemDefault()).hour.toString(), color = colors.muted, fontSize = 11.sp)
                    WeatherGlyph(code = h.weatherCode, isDay = h.isDay, size = 16.dp, color = colors.muted)
                    Text("${pelbeNixRoundHalfUp(h.temperature)}°", color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("${pelbeNixRoundHalfUp(h.precipitationProbability)}%", color = colors.info, fontSize = 11.sp)
                }
            }
        }
    }
}
