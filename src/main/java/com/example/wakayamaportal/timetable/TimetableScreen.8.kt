package com.example.wakayamaportal.timetable

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.deskInk
import com.example.wakayamaportal.ui.theme.deskLine
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.localPelbeNixTheme

@Composable
private fun PeriodCell(period: Int, width: Dp, height: Dp) {
    val tt = localTimetableTheme.current
    val time = periodTime(period)
    Box(
        modifier = Modifier.width(width).height(height).clip(ttShape(6)).background(tt.periodBg),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "${period}限",
                color = tt.periodText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 14.sp,
            )
            // With no time text, both the spacer and the time line are skipped, so the period
            // label stays centered alone.
            if (time.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = time,
                    color = tt.muted,
                    fontSize = 8.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 10.5.sp,
                )
            }
        }
    }
}

@Composable
private fun EmptyCell(width: Dp, height: Dp) {
    val tt = localTimetableTheme.current
    // The border uses the same shape as the clip so the outline follows the rounded corners.
    Box(modifier = Modifier.width(width).height(height).clip(ttShape(6))
        .background(tt.emptyCell)
        .border(1.dp, tt.emptyBorder, ttShape(6)))
}

@Composable
private fun SubjectCard(
    subject: Subject,
    width: Dp,
    height: Dp,
    onSubjectClick: (Subject) -> Unit,
) {
    val tt = localTimetableTheme.current
    val customColors = localSubjectColors.current
    // customColors[...] is null when no custom color is stored for this key, and the resolved
    // style then gets no custom color.
    val style = resolveTimetableSubjectStyle(
        subject = subject,
        theme = tt,
        customColor = customColors[subject.colorKey()],
    )
    val theme = localPelbeNixTheme.current
    // Clipping before clickable keeps the ripple inside the rounded corners. mergeDescendants
    // makes screen readers announce the whole card as one button.
    Surface(
        modifier = Modifier.width(width).height(height)
            .testTag("timetable-subject-${subject.id}")
            .clip(ttShape(6))
            .clickable(
                role = Role.Button,
                onClickLabel = "シラバスを開く",
                onClick = remember(subject, onSubjectClick) { { onSubjectClick(subject) } },
            )
            .semantics(mergeDescendants = true) {
                // Blank parts are dropped before joining so the spoken label never has empty "、、"
                // gaps. A weekday outside weekdayLabels falls back to "", leaving e.g. "曜日3限".
                contentDescription = listOf(
                    subject.title,
                    subject.teacher,
                    subject.classroom,
                    "${weekdayLabels.getOrElse(subject.weekday) { "" }}曜日${subject.period}限",
                    "${subject.credits}単位",
                    "シラバスを開く",
                ).filter(String::isNotBlank).joinToString("、")
            },
        shape = ttShape(6),
        color = Color.Transparent,
        // The desk appearance draws a border around the card.
        border = if (theme.isDesk) BorderStroke(deskLine, deskInk) else null,
    ) {
        SubjectCardContent(style = style, subject = subject)
    }
}

@Composable
private fun SubjectCardContent(style: TimetableSubjectStyle, subject: Subject) {
    Column(modifier = Modifier.fillMaxSize().padding(7.dp, 6.dp),
        verticalArrangement = Arrangement.Top) {
        // Width and height are fixed, so long names are capped at three lines with an ellipsis
        // instead of overflowing the card.
        Text(style.displayName, color = style.nameColor, fontSize = 10.sp, fontWeight = FontWeight.Bold,
            lineHeight = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(2.dp))
        // A non-null drop-in-progress label replaces the instructor line rather than adding to it.
        Text(
            text = style.dropInProgressLabel ?: style.instructor,
            color = style.metaColor,
            fontSize = 8.sp,
            lineHeight = 10.5.sp,
            maxLines = 5,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(1.dp))
        Text(style.credits, color = style.metaColor, fontSize = 8.sp, lineHeight = 10.5.sp)
        // Without attendance, no spacer or row is added, so the card keeps no empty gap at the
        // bottom.
        if (style.attendance != null) {
            Spacer(Modifier.height(2.dp))
            Text(
                text = style.attendance,
                color = style.metaColor,
                fontSize = 8.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
