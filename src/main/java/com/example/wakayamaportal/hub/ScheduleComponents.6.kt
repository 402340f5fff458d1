package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.semantic
import com.example.wakayamaportal.ui.theme.pelbeNixShape

import java.time.LocalDate
import java.time.format.DateTimeFormatter

// Strip of day buttons for the schedule, where each day shows its weekday,
// its date number and a highlight when it is the selected day.
@Composable
fun ScheduleDayStrip(
    days: List<HubScheduleDay>,
    selected: Int,
    onSelected: (Int) -> Unit,
) {
    val colors = LocalHubTheme.current
    val info = colors.semantic.info
    val onAccent = colors.onAccent

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        days.forEachIndexed { index, d ->
            // Date keys come either as yyyyMMdd or as yyyy-MM-dd; unparsable keys give null
            val parsedDate = remember(d.dateKey) {
                runCatching { LocalDate.parse(d.dateKey, if (d.dateKey.length == 8) DateTimeFormatter.BASIC_ISO_DATE else DateTimeFormatter.ISO_LOCAL_DATE) }.getOrNull()
            }
            // A selected index outside the list highlights no day.
            val isSelected = index == selected
            // DayOfWeek values run from 1 for Monday to 7 for Sunday, so subtracting one indexes
            // this Monday-first list. Today's label replaces the weekday, and an unparsable key
            // leaves the label empty.
            val week = if (d.isToday()) "今日" else parsedDate?.dayOfWeek?.let { listOf("月", "火", "水", "木", "金", "土", "日")[it.value - 1] }.orEmpty()

            // Equal weights give every day the same width, and the tab role lets accessibility
            // services report which day is selected.
            Surface(
                shape = pelbeNixShape(10),
                color = if (isSelected) info else androidx.compose.ui.graphics.Color.Transparent,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 56.dp)
                    .selectable(
                        selected = isSelected,
                        onClick = { onSelected(index) },
                        role = Role.Tab,
                    ),
            ) {
                Column(
                    modifier = Modifier.padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = week,
                        style = MaterialTheme.typography.labelSmall,
                        color = if (isSelected) onAccent else colors.muted,
                    )
                    // When the key does not parse, the day's own label is shown in place of the
                    // day of the month.
                    Text(
                        text = parsedDate?.dayOfMonth?.toString() ?: d.label,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = if (isSelected) onAccent else colors.primary,
                    )
                }
            }
        }
    }
}
