/*
 * Renders a course in two forms: a tappable list row and a detail header card. Both read colors
 * from LocalHubTheme and show the pending count, plus the next due time through formatDueMoment
 * only when nextDueAtMillis is non-null. The row only reports taps through onClick, and the
 * header's button only calls onOpenMoodle, so navigation stays with the caller.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.ui.theme.pelbeNixPanel

/**
 * The whole row is the click target, with a 72dp minimum height so one-line titles match two-line
 * ones. Pass showDivider = false to leave out the bottom divider.
 */
@Composable
fun CourseListRow(
    title: String,
    count: Int,
    nextDueAtMillis: Long?,
    onClick: () -> Unit,
    showDivider: Boolean = true
) {
    val colors = LocalHubTheme.current
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp)
                .clickable(onClickLabel = "科目の詳細を開く", onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all width left after the chevron, so long titles
            // wrap or ellipsize instead of pushing the chevron off the row.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    title,
                    color = colors.primary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 21.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    buildString {
                        // A count of 0 shows a "none pending" label, and 3 gives "未完了 3 件"; a null
                        // due time adds no suffix.
                        append(if (count == 0) "未完了なし" else "未完了 $count 件")
                        nextDueAtMillis?.let { append(" · 次 ${formatDueMoment(it)}") }
                    },
                    color = colors.muted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            }
            AppIcon(UiSymbol.ChevronRight, Modifier.size(18.dp), colors.muted)
        }
        // The 12dp inset matches the row's horizontal padding, so the divider lines up with the
        // text.
        if (showDivider) HorizontalDivider(
            modifier = Modifier.padding(horizontal = 12.dp),
            color = colors.border.copy(alpha = 0.55f)
        )
    }
}

@Composable
fun CourseDetailHeader(
    title: String,
    count: Int,
    nextDueAtMillis: Long?,
    onOpenMoodle: () -> Unit
) {
    val colors = LocalHubTheme.current
    // Padding before pelbeNixPanel spaces the card from its neighbours; padding after it insets
    // the content inside the panel.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 4.dp)
            .pelbeNixPanel(12.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(title, color = colors.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
        // Unlike the list row, a count of 0 still reads "未完了 0 件".
        Text("未完了 $count 件", color = colors.muted, fontSize = 14.sp, lineHeight = 20.sp)
        nextDueAtMillis?.let {
            Text("次の期限：${formatDueMoment(it)}", color = colors.muted, fontSize = 14.sp, lineHeight = 20.sp)
        }
        AppAction("Moodleで開く", onOpenMoodle, symbol = UiSymbol.Link, primary = true)
    }
}
