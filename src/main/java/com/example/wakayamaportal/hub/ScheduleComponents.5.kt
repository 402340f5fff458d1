package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors

// Empty-state message: a round "i" badge next to a title and a subtitle.
@Composable
private fun ScheduleEmptyMessage(
    highlighted: Boolean,
    colors: PelbeNixThemeColors,
    title: String,
    subtitle: String,
) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Surface(
            shape = CircleShape,
            color = if (highlighted) MikanLeafSoft else colors.accent.copy(alpha = 0.12f),
        ) {
            // The fixed square size keeps the circle round whatever the glyph's width.
            Box(modifier = Modifier.size(32.dp), contentAlignment = Alignment.Center) {
                Text(
                    text = "i",
                    color = if (highlighted) colors.success else colors.primaryDeep,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        }
        // The weight lets the text column take the remaining width, so long titles wrap instead of
        // squeezing the badge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = colors.primary, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Text(subtitle, color = colors.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Week selector; the next-week option is offered only when maxWeekOffset > 0.
@Composable
fun ScheduleWeekControls(
    weekOffset: Int,
    maxWeekOffset: Int,
    onSelectWeek: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The selected index is clamped to the items shown, so a weekOffset of 3 with maxWeekOffset 5
    // selects index 1, and maxWeekOffset 0 always selects index 0. maxWeekOffset must not be
    // negative, because coerceIn throws when its upper bound is below 0. The chosen index is
    // passed on unchanged as the week offset.
    AppSegmentedControl(
        labels = if (maxWeekOffset > 0) listOf("今週", "翌週") else listOf("今週"),
        selectedIndex = weekOffset.coerceIn(0, minOf(1, maxWeekOffset)),
        onSelected = onSelectWeek,
        modifier = modifier.width(172.dp),
    )
}
