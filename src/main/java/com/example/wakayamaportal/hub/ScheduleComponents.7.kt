package com.example.wakayamaportal.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.campusmap.CampusBuildingCatalog
import com.example.wakayamaportal.ui.theme.DeskInk
import com.example.wakayamaportal.ui.theme.DeskLine
import com.example.wakayamaportal.ui.theme.isDesk

// Draws one schedule entry as a row: its start and end times on the left,
// its title and place beside them, and a 3D map chip when the place
// matches a classroom.
@Composable
private fun ScheduleRow(entry: HubScheduleEntry) {
    val colors = LocalHubTheme.current
    val context = LocalContext.current
    // Keyed on location, so the classroom lookup reruns only when the location changes, not on
    // every recomposition.
    val classroom = remember(entry.location) { CampusBuildingCatalog.resolveClassroom(entry.location) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.width(64.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            val start = entry.startTimeText.ifBlank {
                // A blank start time falls back to the formatted start minutes. If those are
                // missing or cannot be formatted, the period label is used, so a row always has a
                // start line.
                startMinutes(entry)?.let { formatClockMinutes(it) ?: periodLabel(entry) } ?: periodLabel(entry)
            }
            Text(
                start,
                color = colors.primary,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.titleSmall,
            )
            val end = entry.endTimeText.ifBlank {
                // Unlike the start time there is no period fallback here. An empty result hides
                // the end line below.
                endMinutes(entry)?.let { formatClockMinutes(it) } ?: ""
            }
            if (end.isNotBlank()) {
                Text(end, color = colors.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Takes whatever width is left after the 64dp time column and the optional chip.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(entry.title, color = colors.primary, style = MaterialTheme.typography.titleSmall)
            // Blank parts are dropped before joining, so a row with no period shows just the
            // location, with no stray " · ".
            val details = listOf(periodLabel(entry), entry.location).filter { it.isNotBlank() }.joinToString(" · ")
            if (details.isNotBlank()) {
                Text(details, color = colors.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The chip appears only when the location resolves to a classroom. The click handler
        // receives the whole entry, not the resolved classroom.
        classroom?.let {
            // The desk theme draws the chip on the surface colour with a line border. Other themes
            // use the chip colours and no border.
            val deskLocal = isDesk(colors)
            val shape = RoundedCornerShape(8.dp)
            Box(
                modifier = Modifier
                    .heightIn(min = 32.dp)
                    .clip(shape)
                    .background(if (deskLocal) colors.surface else colors.chipBackground)
                    .then(if (deskLocal) Modifier.border(DeskLine, DeskInk, shape) else Modifier)
                    .clickable(
                        role = Role.Button,
                        onClick = { onScheduleRowClick(context, entry) },
                    )
                    .padding(horizontal = 9.dp, vertical = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "3D地図",
                    color = if (deskLocal) colors.primary else colors.chipText,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
