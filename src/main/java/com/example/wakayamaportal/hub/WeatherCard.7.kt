package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
private fun WeatherMetricGrid(values: List<Pair<String, String>>) {
    val colors = LocalHubTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Lays out two metrics per row. An odd count leaves one in the last row.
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
    // If windText has no 風, substringAfterLast keeps the whole string. Blank and dash placeholders
    // are dropped, and "—" is shown only when neither part remains.
    return listOf(snapshot.windDirectionText, snapshot.windText.substringAfterLast("風").trim())
        .filter { it.isNotBlank() && it != "—" && it != "--" }
        .joinToString(" ")
        .ifBlank { "—" }
}

private fun compactTemperature(value: String): String {
    // Blank becomes "—", and "12℃" becomes "12°".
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
    return runCatching {
        // Expects ISO yyyy-MM-dd and renders month/day with a Japanese weekday. Any parse failure
        // returns the input unchanged.
        LocalDate.parse(value).format(DateTimeFormatter.ofPattern("M/d（E）", Locale.JAPAN))
    }.getOrDefault(value)
}
