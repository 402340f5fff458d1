package com.example.wakayamaportal.timetable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the credit summary block: first-term, second-term and annual credit totals.
@Composable
private fun creditSummaryContent(
    colors: TimetableThemeColors,
    firstTermCredits: Int,
    secondTermCredits: Int,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "履修予定の単位",
            color = colors.muted,
            style = MaterialTheme.typography.labelMedium,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row into three same-width columns; the test tags let tests
            // find each total.
            CreditStat(
                label = "前期合計",
                credits = firstTermCredits,
                modifier = Modifier.weight(1f).testTag("timetable-credit-first"),
            )
            CreditStat(
                label = "後期合計",
                credits = secondTermCredits,
                modifier = Modifier.weight(1f).testTag("timetable-credit-second"),
            )
            // The annual figure is derived here rather than passed in, so it always matches the
            // two term stats: 12 first-term and 14 second-term credits show 26.
            CreditStat(
                label = "年間合計",
                credits = firstTermCredits + secondTermCredits,
                highlighted = true,
                modifier = Modifier.weight(1f).testTag("timetable-credit-annual"),
            )
        }
    }
}

@Composable
private fun CreditStat(
    label: String,
    credits: Int,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
) {
    val colors = LocalTimetableTheme.current
    Column(
        modifier = modifier.semantics(mergeDescendants = true) {
            contentDescription = "$label $credits 単位"
        },
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label,
            color = colors.muted,
            style = MaterialTheme.typography.labelMedium,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Baseline alignment keeps the 22sp number and the 11sp unit on one text line; the
            // Row's Top alignment would otherwise line up their tops.
            Text(
                text = "$credits",
                modifier = Modifier.alignByBaseline(),
                color = if (highlighted) colors.accent else colors.text,
                fontSize = 22.sp,
                lineHeight = 28.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "単位",
                modifier = Modifier.alignByBaseline(),
                color = colors.muted,
                fontSize = 11.sp,
                lineHeight = 14.sp,
            )
        }
    }
}
