package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.PelbeNixVisualTheme
import com.example.wakayamaportal.ui.theme.pelbeNixShape

@Composable
private fun CompactScheduleAction(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The tone is fixed to INFO, so callers set only the label and click handler.
    AppAction(
        text = label,
        onClick = onClick,
        modifier = modifier,
        tone = ActionTone.INFO,
    )
}

// Row of page indicator dots; the selected dot is drawn wider.
@Composable
fun PagerDots(total: Int, selected: Int) {
    val theme = LocalHubTheme.current
    // Dark mode is checked before the theme mode, so every dark theme uses the success color.
    val selectedColor = when {
        theme.isDark -> theme.success
        theme.mode == PelbeNixVisualTheme.MIKAN -> theme.success
        else -> SeasideSeaGlass
    }
    val unselectedColor = when (theme.mode) {
        PelbeNixVisualTheme.MIKAN -> theme.accentSoft.copy(alpha = 0.54f)
        else -> (if (theme.isDark) theme.border else SeasideSand).copy(alpha = 0.82f)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // A total of zero or less draws no dots, and a selected index outside 0 until total leaves
        // every dot narrow and unselected.
        repeat(total) { index ->
            Surface(
                shape = pelbeNixShape(999),
                color = if (index == selected) selectedColor else unselectedColor,
            ) {
                Box(modifier = Modifier.width(if (index == selected) 18.dp else 8.dp).height(6.dp))
            }
            // Gaps go only between dots, so three dots with one selected span 8 + 18 + 8 + 2 × 6 =
            // 46 dp.
            if (index < total - 1) Spacer(Modifier.width(6.dp))
        }
    }
}
