/*
 * Builds two timetable dialogs in Compose: a picker that lists one quarter's subjects so one can
 * be chosen for recoloring, and a details dialog that shows a subject's schedule and classroom, an
 * optional jump to the 3D campus map, and a color palette. Custom colors are stored per colorKey
 * rather than per subject id, and LocalSubjectColors passes the map from those keys to ARGB Long
 * values down the composition tree. The picker reports the tapped subject through onSelect. The
 * details dialog reports a palette ARGB value, or null to clear it, through onColor, and the
 * caller supplies selectedColor and any error text.
 */
package com.example.wakayamaportal.timetable

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.wakayamaportal.campusmap.CampusBuildingCatalog
import com.example.wakayamaportal.campusmap.CampusMapActivity
import com.example.wakayamaportal.hub.AppIcon
import com.example.wakayamaportal.hub.UiSymbol
import com.example.wakayamaportal.storage.subjectColorPalette
import com.example.wakayamaportal.ui.theme.AlertDialog
import com.example.wakayamaportal.ui.theme.TextButton

/**
 * Without a provider the map is empty, so every colors[key] lookup returns null.
 */
val LocalSubjectColors = staticCompositionLocalOf<Map<String, Long>> { emptyMap() }

/**
 * Subjects with equal creditMatchKey values share one color entry, so recoloring one of them
 * changes all of them.
 */
fun Subject.colorKey(): String =
    creditMatchKey()

@Composable
fun SubjectColorPicker(
    quarter: Int,
    subjects: List<Subject>,
    colors: Map<String, Long>,
    onSelect: (Subject) -> Unit,
    onDismiss: () -> Unit
) {
    val theme = LocalTimetableTheme.current
    // Keeps only the first subject per colorKey, in input order, then sorts by weekday, then
    // period, then title. For example, weekday 0 period 2 comes before weekday 1 period 1. The
    // deduplication also keeps LazyColumn item keys unique, because duplicate keys make LazyColumn
    // throw. The list is recomputed only when subjects changes.
    val sorted = remember(subjects) {
        subjects
            .distinctBy { it.colorKey() }
            .sortedWith(compareBy({ it.weekday }, { it.period }, { it.title }))
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("色変更する科目を選択") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("第${quarter}Q", color = theme.muted, style = MaterialTheme.typography.labelLarge)
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)
                ) {
                    items(sorted, key = { it.colorKey() }) { subject ->
                        val swatch = resolveTimetableSubjectStyle(subject, theme, colors[subject.colorKey()]).colors.first()
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 64.dp)
                                .testTag("timetable-color-subject-${subject.id}")
                                .clip(MaterialTheme.shapes.small)
                                .clickable(role = Role.Button) { onSelect(subject) }
                                .padding(horizontal = 4.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(16.dp)
                                    .background(swatch, CircleShape)
                                    .border(1.dp, theme.line, CircleShape)
                            )
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Text(
                                    subject.title,
                                    color = theme.text,
                                    style = MaterialTheme.typography.bodyLarge,
                                    fontWeight = FontWeight.Medium
                                )
                                Text(
                                    subject.scheduleLabel(),
                                    color = theme.muted,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            AppIcon(
                                symbol = UiSymbol.ChevronRight,
                                modifier = Modifier.size(18.dp),
                                tint = theme.muted
                            )
                        }
                    }
                }
                // When sorted is empty the LazyColumn has no items, so this message is the only
                // content under the quarter label.
                if (sorted.isEmpty()) Text("このクォーターに登録科目はありません。")
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("閉じる") } }
    )
}

@Composable
fun SubjectDetails(
    subject: Subject,
    selectedColor: Long?,
    error: String?,
    onColor: (Long?) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // resolveClassroom runs again only when the classroom string changes. A null result hides the
    // campus-map button.
    val match = remember(subject.classroom) {
        CampusBuildingCatalog.resolveClassroom(subject.classroom)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("科目詳細") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(subject.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                Text(
                    listOf(subject.scheduleLabel(), subject.classroom).filter(String::isNotBlank).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                if (match != null) {
                    TextButton(
                        onClick = {
                            onDismiss()
                            context.startActivity(
                                CampusMapActivity.createIntent(context, subject.classroom)
                            )
                        },
                        modifier = Modifier.heightIn(min = 44.dp)
                    ) {
                        // A null floor gives an empty suffix. For example, building "A" on floor 3
                        // shows "（A・3階）", and with no floor it shows "（A）".
                        Text("3Dキャンパスマップで見る（${match.buildingName}${match.floor?.let { "・${it}階" }.orEmpty()}）")
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The palette is laid out two chips per row. For example, five entries give
                    // three rows, and the last row holds a single chip.
                    subjectColorPalette.entries.chunked(2).forEach { row ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // A chip counts as selected only when selectedColor equals its ARGB
                            // value exactly, so a null selectedColor selects none. Only the
                            // selected chip's dot gets a white outline.
                            row.forEach { (name, argb) ->
                                FilterChip(
                                    selected = selectedColor == argb,
                                    onClick = { onColor(argb) },
                                    label = { Text(name, maxLines = 1) },
                                    modifier = Modifier
                                        .weight(1f)
                                        .heightIn(min = 48.dp),
                                    leadingIcon = {
                                        Box(
                                            modifier = Modifier
                                                .size(16.dp)
                                                .background(Color(argb), CircleShape)
                                                .border(1.dp, if (selectedColor == argb) Color.White else Color.Transparent, CircleShape)
                                        )
                                    },
                                    colors = FilterChipDefaults.filterChipColors(
                                        selectedContainerColor = Color(argb),
                                        selectedLabelColor = Color.White
                                    )
                                )
                            }
                            // When a row has one chip, this spacer takes the other half of the row
                            // so the lone chip keeps the same width as chips in full rows.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
                // Passing null tells the caller to remove the custom color for this subject.
                TextButton(onClick = { onColor(null) }, modifier = Modifier.heightIn(min = 48.dp)) { Text("色設定を解除") }
                Text("この端末の時間割に反映します。", style = MaterialTheme.typography.bodySmall)
                // The caller's error text appears at the bottom of the dialog only while it is
                // non-null.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("閉じる") } }
    )
}

/**
 * Index 0 maps to 月 and index 6 maps to 日. Any other weekday value, negative or 7 and above, falls
 * back to 不明. For example, weekday 2 and period 3 give "水曜日・3限".
 */
private fun Subject.scheduleLabel(): String {
    val weekdays = listOf("月", "火", "水", "木", "金", "土", "日")
    val day = weekdays.getOrElse(weekday) { "不明" }
    return "${day}曜日・${period}限"
}
