package com.example.wakayamaportal.hub

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.getSemantic
import java.time.LocalDate
import java.time.ZoneId

// Draws the day's low-to-high span as a bar over a faint track covering minimum..maximum.
@Composable
private fun WeatherTemperatureRange(
    forecast: WeatherDayForecast,
    minimum: Double?,
    maximum: Double?
) {
    val colors = LocalHubTheme.current
    val low = temperatureValue(forecast.lowTemperatureText)
    val high = temperatureValue(forecast.highTemperatureText)
    // Nothing is drawn when either temperature is missing or unparsable, or the overall bounds are
    // unknown.
    if (low == null || high == null || minimum == null || maximum == null) return
    // A floor of one degree keeps the division below finite when minimum equals maximum.
    val range = (maximum - minimum).coerceAtLeast(1.0)
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(4.dp),
        onDraw = remember(colors, low, minimum, range, high) {
            {
                val track = colors.primary.copy(alpha = 0.08f)
                drawLine(track, Offset(0f, size.height / 2f), Offset(size.width, size.height / 2f), size.height, StrokeCap.Round)
                // Clamped to 0..1 so a day outside minimum..maximum stays on the track; e.g.
                // minimum 10, maximum 20, low 12 starts at 0.2 of the width.
                val start = (((low - minimum) / range).coerceIn(0.0, 1.0) * size.width).toFloat()
                val end = (((high - minimum) / range).coerceIn(0.0, 1.0) * size.width).toFloat()
                drawLine(getSemantic(colors).info, Offset(start, size.height / 2f), Offset(end, size.height / 2f), size.height, StrokeCap.Round)
            }
        }
    )
}

@Composable
private fun WeatherConditions(snapshot: WeatherSnapshot) {
    val colors = LocalHubTheme.current
    // Today is taken in Asia/Tokyo rather than the device zone and compared as yyyy-MM-dd text.
    val forecast = snapshot.daily.firstOrNull { it.date == LocalDate.now(ZoneId.of("Asia/Tokyo")).toString() }
    WeatherPanel {
        Text("現在の詳しい状況", color = colors.primary, style = MaterialTheme.typography.titleMedium)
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
        // Without today's entry, sunrise and sunset are left out, while the UV row above shows a
        // dash.
        if (forecast != null) {
            HorizontalDivider(color = colors.border.copy(alpha = 0.5f))
            Text("日の出・日の入り", color = colors.primary, style = MaterialTheme.typography.titleSmall)
            WeatherMetricGrid(listOf("日の出" to forecast.sunriseText, "日の入り" to forecast.sunsetText))
        }
    }
}
