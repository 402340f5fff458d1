package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.OutlinedButton
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.pelbeNixShape

@Composable
fun StudyNoteOverviewActions(
    onOpenAll: () -> Unit,
    onOpenReview: () -> Unit,
) {
    // FlowRow lets the second button wrap onto a new line on narrow widths, with a 4dp gap between
    // lines.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        OutlinedButton(
            onClick = onOpenAll,
            colors = seasideTextButtonColors(),
        ) {
            Text("全ノートを見る")
        }
        TextButton(
            onClick = onOpenReview,
            colors = seasideTextButtonColors(),
        ) {
            Text("未復習だけ復習")
        }
    }
}

@Composable
fun StudyNoteFilterSummary(
    filter: StudyNoteFilter,
    query: String,
    courseCount: Int,
    onReset: () -> Unit,
) {
    Column {
        // This when has no else branch, so any new StudyNoteFilter value must get a label here
        // before the code compiles.
        val filterLabel = when (filter) {
            StudyNoteFilter.ALL -> "すべて"
            StudyNoteFilter.UNREVIEWED -> "未復習"
            StudyNoteFilter.COLLECTIONS -> "まとめ"
            StudyNoteFilter.NOTES -> "単体ノート"
        }
        Text(
            "表示：$filterLabel · ${courseCount}科目",
            style = MaterialTheme.typography.bodyMedium,
            color = LocalHubTheme.current.primary,
        )
        if (query.isNotBlank()) {
            Text(
                "検索：$query",
                style = MaterialTheme.typography.bodySmall,
                color = LocalHubTheme.current.muted,
            )
        }
        // Reset is offered only when the view differs from the default of ALL with no query. A
        // whitespace-only query counts as no query, matching the check above.
        if (filter != StudyNoteFilter.ALL || query.isNotBlank()) {
            TextButton(
                onClick = onReset,
                colors = seasideTextButtonColors(),
            ) {
                Text("表示をリセット")
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
    }
}

@Composable
fun StudyNoteCourseRow(
    group: StudyNoteCourseGroup,
    quiet: Boolean,
    onClick: () -> Unit,
) {
    val hubColors = LocalHubTheme.current
    val hasEntries = group.notes.size + group.collections.size > 0
    val latestNote = group.notes.maxByOrNull { it.createdAt }
    val latestCollection = group.collections.maxByOrNull { it.createdAt }
    // The newer of the latest collection and the latest note supplies the subtitle
    val subtitle = when {
        latestCollection == null -> latestNote?.lessonTitle
        latestNote == null -> latestCollection.title
        // On equal timestamps the collection wins, because the comparison is >= rather than >.
        latestCollection.createdAt >= latestNote.createdAt -> latestCollection.title
        else -> latestNote.lessonTitle
    }
    // Quiet rows use the same surface colour at 65% alpha, which keeps them visible but
    // de-emphasised.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = pelbeNixShape(12),
        color = if (quiet) MaterialTheme.colorScheme.surface.copy(alpha = 0.65f)
        else MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    group.courseTitle,
                    style = MaterialTheme.typography.titleMedium,
                    color = hubColors.primary,
                )
                TextButton(onClick = onClick) {
                    Text("開く")
                }
            }
            // The subtitle is null when the group has neither notes nor collections. A blank title
            // is skipped so that no empty line takes up space.
            subtitle?.takeIf { it.isNotBlank() }?.let { lessonTitle ->
                Text(
                    lessonTitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = hubColors.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Empty groups show no count row, so "0件" never appears.
            if (hasEntries) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The total counts notes and collections together, and collections are then
                    // repeated separately. For example, 3 notes and 2 collections render as
                    // "5件・まとめ2".
                    Text(
                        "${group.notes.size + group.collections.size}件",
                        style = MaterialTheme.typography.bodySmall,
                        color = hubColors.muted,
                    )
                    if (group.collections.isNotEmpty()) {
                        Text(
                            "・まとめ${group.collections.size}",
                            style = MaterialTheme.typography.bodySmall,
                            color = hubColors.primary,
                        )
                    }
                }
            }
        }
    }
}
