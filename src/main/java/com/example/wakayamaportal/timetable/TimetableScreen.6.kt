package com.example.wakayamaportal.timetable

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.LocalPelbeNixTheme
import com.example.wakayamaportal.ui.theme.deskLine
import com.example.wakayamaportal.ui.theme.isDesk
import kotlin.ranges.coerceAtLeast

@Composable
private fun QuarterSelector(
    quarterCount: Int,
    currentPage: Int,
    onQuarterSelected: (Int) -> Unit,
) {
    val colors = LocalTimetableTheme.current
    val desk = isDesk(LocalPelbeNixTheme.current)
    // selectableGroup together with Role.Tab lets accessibility services treat the quarters as a
    // single tab set.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Labels are one-based ("1Q" for index 0), but onQuarterSelected receives the zero-based
        // index. A quarterCount of zero or less draws no tabs.
        repeat(quarterCount) { index ->
            val selected = index == currentPage
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clip(ttShape(10))
                    .background(if (selected) colors.quarterSelectedBg else colors.quarterIdleBg)
                    // デスク表示では選択状態に関わらず deskLine 幅・line 色の枠にする。
                    .border(
                        width = if (desk) deskLine else 1.dp,
                        color = if (desk) colors.line else if (selected) colors.accent.copy(alpha = 0.42f)
                        else colors.line.copy(alpha = 0.9f),
                        shape = ttShape(10),
                    )
                    .selectable(
                        selected = selected,
                        role = Role.Tab,
                        onClick = { onQuarterSelected(index) },
                    )
                    .padding(horizontal = 0.dp, vertical = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "${index + 1}Q",
                    modifier = Modifier.fillMaxWidth(),
                    color = if (selected) colors.quarterSelectedText else colors.quarterIdleText,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
fun TimetableGrid(
    subjects: List<Subject>,
    onSubjectClick: (Subject) -> Unit,
) {
    val colors = LocalTimetableTheme.current
    val lessons = 1..6
    // Days are zero-based while lessons start at 1; both give six entries, so dayCount is 6.
    val days = 0..5
    val dayCount = days.count()
    val cellSpacing = 2.dp
    val headerWidth = 32.dp
    // Height grows with large font settings but never shrinks below 104dp: fontScale 1.3 gives
    // 135.2dp, while 0.85 is raised to 1 and keeps 104dp.
    val cellHeight = 104.dp * LocalDensity.current.fontScale.coerceAtLeast(1f)
    // Same floor as cellHeight, so headers stay at least 34dp; fontScale 1.5 gives 51dp.
    val headerHeight = 34.dp * LocalDensity.current.fontScale.coerceAtLeast(1f)

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("timetable-grid")
            .clip(ttShape(10))
            .background(colors.gridSurface)
            .border(1.dp, colors.line.copy(alpha = 0.64f), ttShape(10))
            .padding(4.dp),
    ) {
    }
}
