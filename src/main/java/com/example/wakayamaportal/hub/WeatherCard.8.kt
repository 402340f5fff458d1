package com.example.wakayamaportal.hub

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.getSemantic
import com.example.wakayamaportal.ui.theme.isDesk

// Draws the icon for a weather condition: a desk pixel icon, or a cloud with thunder,
// rain or snow marks, or a plain sun or cloud.
@Composable
private fun WeatherConditionIcon(
    conditionText: String?,
    loading: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubTheme.current
    // A null text leaves all three flags false, so it falls through to the plain cloud.
    val isThunder = conditionText != null && conditionText.contains("雷")
    val isRain = conditionText != null && conditionText.contains("雨")
    val isSnow = conditionText != null && conditionText.contains("雪")
    Box(
        modifier = modifier.semantics { contentDescription = conditionText ?: "天気" },
        contentAlignment = Alignment.Center,
    ) {
        // Branch order matters: loading wins over everything, the desk theme ignores the thunder,
        // rain and snow flags, and thunder is checked before rain, so a text holding both 雷 and 雨
        // draws only the bolt.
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
                    val bolt = getSemantic(colors).caution
                    val cx = size.width * 0.52f
                    // The bolt zigzags down from 62% to 96% of the height around 52% of the width.
                    // On a 100 px box the corners sit at y = 62, 80, 80, 96.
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
                // The 6 dp bottom padding lifts the cloud to leave room for the marks drawn at 82%
                // of the height.
                AppIcon(UiSymbol.Cloud, modifier = Modifier.fillMaxSize().padding(bottom = 6.dp), tint = colors.muted)
                androidx.compose.foundation.Canvas(modifier = Modifier.fillMaxSize()) {
                    val info = getSemantic(colors).info
                    // Three marks sit at 32%, 50% and 68% of the width, so they are centred on the
                    // box.
                    listOf(0.32f, 0.5f, 0.68f).forEach { fx ->
                        val x = size.width * fx
                        val y = size.height * 0.82f
                        // When the text holds both 雨 and 雪, isSnow wins and only crosses are
                        // drawn.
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
                tint = if (conditionText != null && conditionText.contains("晴")) getSemantic(colors).caution else colors.muted,
            )
        }
    }
}
