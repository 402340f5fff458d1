package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.semantic
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Weather card with a location-mode selector. It shows a placeholder when no snapshot exists, and
 * shows hourly, weekly and condition details only when expanded.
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
    val colors = LocalHubTheme.current
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (showHeader) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("天気", modifier = Modifier.weight(1f), color = colors.primary, style = MaterialTheme.typography.headlineSmall)
                // A minimum height of 48dp keeps the touch target usable.
                TextButton(onClick = onToggleExpanded, modifier = Modifier.heightIn(min = 48.dp)) {
                    Text(if (expanded) "閉じる" else "詳細", style = MaterialTheme.typography.labelLarge)
                }
            }
        }
        // The segment order must match the indices passed back by the control. The SAVED segment
        // exists only when a saved place label is given.
        val modes = listOf("現在地" to WeatherLocationMode.CURRENT, "和大" to WeatherLocationMode.CAMPUS) +
            listOfNotNull(if (savedPlaceLabel != null) "登録地点" to WeatherLocationMode.SAVED else null)
        // When locationMode is SAVED but savedPlaceLabel is null, indexOfFirst returns -1. It is
        // clamped to 0, so the first segment is highlighted without any mode change being sent.
        AppSegmentedControl(modes.map { it.first }, modes.indexOfFirst { it.second == locationMode }.coerceAtLeast(0), { index -> onLocationModeChange(modes[index].second) }, Modifier.fillMaxWidth())
        if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error?.let { Text(it, color = colors.danger, style = MaterialTheme.typography.bodyMedium) }

        // Without a snapshot, the message depends on whether a load is running.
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
                    // Blank max or min texts are shown as a dash rather than left empty.
                    Text("最高 ${snapshot.dailyMaxTemperatureText.ifBlank { "—" }}", color = colors.muted, style = MaterialTheme.typography.bodyMedium)
                    Text("最低 ${snapshot.dailyMinTemperatureText.ifBlank { "—" }}", color = colors.muted, style = MaterialTheme.typography.bodyMedium)
                }
                if (snapshot.shortAdvice.isNotBlank()) Text(snapshot.shortAdvice, color = colors.semantic.info, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
            }
            if (expanded) {
                // 地点が変わったら時間別・週間の予報をまとめて作り直す
                key(snapshot.placeLabel) {
                    if (snapshot.hourly.isNotEmpty()) WeatherHours(snapshot.hourly)
                    if (snapshot.daily.isNotEmpty()) WeatherWeek(snapshot.daily)
                }
                // This sits outside the key block, so its state is kept when the place changes.
                WeatherConditions(snapshot)
            }
            // Always formats in Japan time with no year, whatever the device zone is.
            val checked = SimpleDateFormat("M/d HH:mm", Locale.JAPAN).apply { timeZone = TimeZone.getTimeZone("Asia/Tokyo") }.format(Date(snapshot.checkedAtMillis))
            // Stale snapshots are labelled as saved forecasts.
            Text((if (snapshot.isStale()) "保存済みの予報 · " else "") + "更新 $checked", color = colors.muted, style = MaterialTheme.typography.bodySmall)
        }
        FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            onEditPlace?.let { TextButton(onClick = it, modifier = Modifier.heightIn(min = 48.dp)) { Text("地点を編集") } }
            // Disabled while loading, so this button cannot start a second refresh.
            TextButton(onClick = onRefresh, enabled = !loading, modifier = Modifier.heightIn(min = 48.dp)) { Text("更新を再試行") }
        }
        // Attribution is shown in every state, including when there is no snapshot.
        Text("天気情報：Open-Meteo", color = colors.muted, style = MaterialTheme.typography.bodySmall)
    }
}
