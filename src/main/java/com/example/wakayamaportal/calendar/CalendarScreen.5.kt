package com.example.wakayamaportal.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.BorderStroke
import com.example.wakayamaportal.hub.LocalHubTheme
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.deskInk
import com.example.wakayamaportal.ui.theme.deskLine
import com.example.wakayamaportal.ui.theme.deskPaper
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.semantic
import com.example.wakayamaportal.ui.theme.pelbeNixShape
import java.time.DayOfWeek
import java.time.LocalDate

@Composable
private fun CalendarMonthGrid(
    state: CalendarUiState,
    onSelect: (LocalDate) -> Unit,
) {
    val c = LocalHubTheme.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        listOf("月", "火", "水", "木", "金", "土", "日").forEach { label ->
            Text(
                label,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
    val first = state.month.atDay(1)
    // Weeks start on Monday: number of empty cells before the 1st
    val leading = (first.dayOfWeek.value - DayOfWeek.MONDAY.value)
    val totalCells = leading + state.month.lengthOfMonth()
    // Rounds up to whole weeks. A 31-day month starting Wednesday has 2 leading cells, so 33 cells
    // and (33 + 6) / 7 = 5 rows.
    val rows = (totalCells + 6) / 7
    repeat(rows) { row ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            repeat(7) { col ->
                val dayIndex = row * 7 + col - leading + 1
                // Cells before the 1st or after the last day fall outside this range and become
                // spacers.
                if (dayIndex in 1..state.month.lengthOfMonth()) {
                    val date = state.month.atDay(dayIndex)
                    // A date with no entry counts as 0 events. If a date appears more than once,
                    // only the first entry is read.
                    val counts = state.days.firstOrNull { it.date == date }
                    // Hidden events are left out, so they show neither in the dot nor in the
                    // spoken count.
                    val count = counts?.events?.count { !it.hidden } ?: 0
                    val selected = date == state.selectedDate
                    // "Today" is taken in CalendarCampusZone rather than the device's zone.
                    val isToday = date == LocalDate.now(CalendarCampusZone)
                    val cellShape = when {
                        c.isDesk -> RectangleShape
                        else -> pelbeNixShape(10)
                    }
                    val cellBg = when {
                        selected && c.isDesk -> deskInk
                        selected -> c.semantic.infoSoft
                        else -> Color.Transparent
                    }
                    // Selection wins over today. A selected desk cell gets no border because its
                    // fill already marks it.
                    val border = when {
                        selected && !c.isDesk -> BorderStroke(1.5.dp, c.semantic.info)
                        isToday && c.isDesk -> BorderStroke(deskLine, deskInk)
                        isToday -> BorderStroke(1.dp, c.semantic.info)
                        else -> null
                    }
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .padding(1.dp),
                        shape = cellShape,
                        color = cellBg,
                        border = border,
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp)
                                .clip(cellShape)
                                .clickable(
                                    role = Role.Button,
                                    onClick = { onSelect(date) },
                                    enabled = !state.isProcessing,
                                )
                                .semantics { 
                                    this.selected = selected
                                    contentDescription = "${date.monthValue}月${dayIndex}日、${count}件の予定" + if (selected) "、選択中" else ""
                                },
                            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                dayIndex.toString(),
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                color = if (selected && c.isDesk) deskPaper else c.primary,
                            )
                            // The dot always takes its 4dp, and is only made transparent, so cells
                            // with and without events line up.
                            Box(
                                modifier = Modifier
                                    .size(4.dp)
                                    .background(
                                        color = when {
                                            count <= 0 -> Color.Transparent
                                            selected && c.isDesk -> deskPaper
                                            else -> c.semantic.info
                                        },
                                        shape = CircleShape,
                                    ),
                            )
                        }
                    }
                } else {
                    // The spacer takes the same 1f weight as a day cell, so later columns stay
                    // under their weekday labels.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
