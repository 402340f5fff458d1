package com.example.wakayamaportal.timetable

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun TimetableGrid(
    subjects: List<Subject>,
    maxPeriod: Int,
    onSubjectClick: (Subject) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes after horizontalScroll, so it scrolls with the grid instead of staying fixed
    // at the edges.
    BoxWithConstraints(
        modifier = modifier
            .horizontalScroll(rememberScrollState())
            .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 8.dp)
            .testTag(TIMETABLE_GRID_TEST_TAG),
    ) {
        val timeColumnWidth = 56.dp
        val spacing = 8.dp
        // The row holds one period column plus dayCount day columns, so there are exactly dayCount
        // gaps. For example, 400.dp with five labels gives (400 - 56 - 40) / 5 = 60.8.dp per day.
        val dayCount = weekdayLabels.size
        // Width left after the period column and the gaps, shared evenly by the day columns.
        val cellWidth = (maxWidth - timeColumnWidth - spacing * dayCount) / dayCount
        val headerHeight = 48.dp
        val cellHeight = 96.dp

        // If maxPeriod is below 1, only the header row is drawn.
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(spacing)) {
            Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
                GridHeaderCell("時限", timeColumnWidth, headerHeight, subtle = true)
                // The tag uses the same zero-based index that subjects are matched on.
                weekdayLabels.indices.forEach { weekday ->
                    GridHeaderCell(
                        label = weekdayLabels[weekday],
                        width = cellWidth,
                        height = headerHeight,
                        subtle = false,
                        modifier = Modifier.testTag("timetable-day-$weekday"),
                    )
                }
            }
            (1..maxPeriod).forEach { period ->
                Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
                    PeriodCell(period, timeColumnWidth, cellHeight)
                    // Every slot gets a cell, either empty or filled, so the day columns stay
                    // aligned with the header.
                    weekdayLabels.indices.forEach { weekday ->
                        val subject = subjects.firstOrNull { it.weekday == weekday && it.period == period }
                        if (subject == null) {
                            EmptyCell(cellWidth, cellHeight)
                        } else {
                            SubjectCard(subject, cellWidth, cellHeight, onSubjectClick)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun GridHeaderCell(
    label: String,
    width: Dp,
    height: Dp,
    subtle: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = LocalTimetableTheme.current
    Box(
        modifier = modifier
            .width(width)
            .height(height)
            .clip(ttShape(4))
            .background(if (subtle) colors.gridSubtle else colors.gridHeader),
        contentAlignment = Alignment.Center,
    ) {
        // Subtle cells use smaller, muted text to set them apart from the day headers.
        Text(
            text = label,
            color = if (subtle) colors.muted else colors.text,
            fontSize = if (subtle) 10.sp else 12.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = if (subtle) 14.sp else 16.sp,
        )
    }
}

@Composable
private fun PeriodCell(period: Int, width: Dp, height: Dp) {
    val colors = LocalTimetableTheme.current

    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .clip(ttShape(4))
            .background(colors.gridSubtle),
        contentAlignment = Alignment.Center,
    ) {
        Text("$period", color = colors.muted, fontSize = 10.sp, lineHeight = 14.sp)
    }
}

@Composable
private fun EmptyCell(width: Dp, height: Dp) {
    val colors = LocalTimetableTheme.current

    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .clip(ttShape(4))
            .background(colors.canvas),
    )
}

@Composable
private fun SubjectCard(
    subject: Subject,
    width: Dp,
    height: Dp,
    onClick: (Subject) -> Unit,
) {
    val colors = LocalTimetableTheme.current

    // Padding is applied last, so the clip, background and click area cover the whole cell and
    // only the text is inset.
    Column(
        modifier = Modifier
            .width(width)
            .height(height)
            .clip(ttShape(2))
            .background(colors.surface, RectangleShape)
            .clickable { onClick(subject) }
            .testTag("timetable-subject-${subject.id}")
            .padding(start = 1.dp, top = 2.dp, end = 6.dp, bottom = 1.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(subject.name, color = colors.text, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, lineHeight = 14.sp)
        // A blank room adds no second Text, so spacedBy leaves no empty gap under the name.
        subject.room.takeIf { it.isNotBlank() }?.let {
            Text(it, color = colors.muted, fontSize = 9.sp, lineHeight = 12.sp)
        }
    }
}
