package com.example.wakayamaportal.timetable

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.ui.theme.LocalPelbeNixTheme
import com.example.wakayamaportal.ui.theme.isDesk

// Card content: title on top, classroom and credit count pushed to the bottom.
@Composable
private fun subjectCardBody(style: TimetableSubjectStyle, subject: Subject) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(style.colors))
            .padding(horizontal = 3.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = subject.title,
            modifier = Modifier.weight(1f),
            color = style.textColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 4
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A blank classroom drops the row rather than leaving an empty line.
            if (subject.classroom.isNotBlank()) {
                Text(
                    text = subject.classroom,
                    color = style.textColor.copy(alpha = 0.82f),
                    fontSize = 8.sp,
                    lineHeight = 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // FlowRow lets the unit label wrap below the number when the card is too narrow.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(
                    text = subject.credits.toString(),
                    color = style.textColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 12.sp
                )
                Text(
                    text = "単位",
                    color = style.textColor.copy(alpha = 0.92f),
                    fontSize = 9.sp,
                    lineHeight = 12.sp
                )
            }
        }
    }
}

/**
 * Periods 1 to 6 map to start and end times on two lines. Any other period, including 0, gives an
 * empty string.
 */
private fun periodTime(period: Int): String = when (period) {
    1 -> "9:10\n10:40"
    2 -> "10:50\n12:20"
    3 -> "13:10\n14:40"
    4 -> "14:50\n16:20"
    5 -> "16:30\n18:00"
    6 -> "18:10\n19:40"
    else -> ""
}

@Composable
private fun ttShape(radius: Int): RoundedCornerShape {
    val theme = LocalPelbeNixTheme.current
    // On the desk theme corners are capped at 2dp, so a radius of 8 gives 2dp while 1 stays 1dp.
    // Other themes use the radius unchanged.
    return RoundedCornerShape(if (theme.isDesk()) radius.coerceAtMost(2).dp else radius.dp)
}
