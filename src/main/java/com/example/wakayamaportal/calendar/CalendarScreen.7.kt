package com.example.wakayamaportal.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.hub.AppIcon
import com.example.wakayamaportal.hub.UiSymbol
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.getSemantic

/**
 * A single calendar event card showing its time, kind and details and, where
 * allowed, edit, delete and personal override actions.
 */
@Composable
private fun CalendarEventCard(
    event: CalendarEvent,
    colors: PelbeNixThemeColors,
    detailsOpen: MutableState<Boolean>,
    overflowing: MutableState<Boolean>,
    personalOpen: MutableState<Boolean>,
    onAction: (CalendarEvent) -> Unit,
    enabled: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            AppIcon(UiSymbol.Clock, modifier = Modifier.size(16.dp), tint = colors.muted)
            Text(
                text = if (event.timeUnknown) {
                    "時刻未確認"
                } else {
                    // The start time is shown alone or joined to the end time with a wave dash.
                    // With no start time the all-day label is shown even if an end time exists;
                    // timeUnknown overrides both.
                    event.startTime?.let { "$it${event.endTime?.let { end -> "\u301c$end" } ?: ""}" }
                        ?: "終日"
                },
                style = MaterialTheme.typography.labelLarge,
                color = colors.primary,
            )
        }
        Text(
            text = when (event.kind) {
                // Any kind not listed below falls through to the personal-event label.
                CalendarKind.DEADLINE -> "課題の締切"
                CalendarKind.UNIVERSITY -> "大学予定"
                CalendarKind.TIMETABLE_ESTIMATE -> "時間割・見込み"
                CalendarKind.PREPARATION -> "準備"
                CalendarKind.MAKEUP -> "個人の補講予定"
                else -> "個人予定"
            },
            style = MaterialTheme.typography.bodySmall,
            color = colors.muted,
        )
        // The source title is shown only for deadlines; other kinds never show it even when it is
        // set.
        if (event.kind == CalendarKind.DEADLINE && event.sourceTitle.isNotBlank()) {
            Text(
                text = event.sourceTitle,
                style = MaterialTheme.typography.bodySmall,
                color = colors.muted,
            )
        }
        Text(
            text = event.title,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium,
        )
        if (event.location.isNotBlank()) {
            Text(
                text = event.location,
                style = MaterialTheme.typography.bodyMedium,
                color = colors.muted,
            )
        }
        if (event.description.isNotBlank()) {
            // Four lines while collapsed; Int.MAX_VALUE lifts the limit when expanded.
            val maxLines = if (detailsOpen.value) Int.MAX_VALUE else 4
            Text(
                text = event.description,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis,
                onTextLayout = remember(detailsOpen, overflowing) { fun(result: TextLayoutResult) { if (!detailsOpen.value) overflowing.value = result.hasVisualOverflow } },
            )
            // The button stays visible while expanded even though nothing overflows then, so the
            // user can always collapse again.
            if (overflowing.value || detailsOpen.value) {
                TextButton(
                    onClick = remember(detailsOpen) { fun() { detailsOpen.value = !detailsOpen.value } },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text(text = if (detailsOpen.value) "詳細を閉じる" else "詳細を見る") }
            }
        }
        if (event.completed) {
            Text(
                text = "完了済み",
                style = MaterialTheme.typography.bodySmall,
                color = getSemantic(colors).positive,
            )
        }
        if (event.plannedAbsent) {
            Text(
                text = "欠席する予定（個人設定）",
                style = MaterialTheme.typography.bodySmall,
                color = getSemantic(colors).caution,
            )
        }
        if (event.personallyRescheduled) {
            Text(
                text = "個人設定で日程を変更しています。大学の予定は変更していません。",
                style = MaterialTheme.typography.bodySmall,
                color = colors.muted,
            )
        }
        // Delete appears only here under canEdit. The personal section offers edit without delete.
        if (event.canEdit) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                TextButton(onClick = onEdit, modifier = Modifier.heightIn(min = 48.dp), enabled = enabled) {
                    Text("編集")
                }
                TextButton(
                    onClick = onDelete,
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = enabled,
                    colors = ButtonDefaults.textButtonColors(contentColor = getSemantic(colors).critical),
                ) {
                    Text("削除")
                }
            }
        }
        if (event.canOverride) {
            TextButton(
                onClick = remember(personalOpen) { fun() { personalOpen.value = !personalOpen.value } },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(text = if (personalOpen.value) "個人設定を閉じる" else "個人設定") }
        }
        if (event.canOverride && personalOpen.value) {
            HorizontalDivider(color = colors.border)
            // Marking an event as planned-absent also clears its completed flag, but unmarking
            // leaves completed as it is, so this button never leaves both flags set.
            TextButton(onClick = remember(onAction, event) { fun() { onAction(event.copy(plannedAbsent = !event.plannedAbsent, completed = if (!event.plannedAbsent) false else event.completed)) } }, modifier = Modifier.heightIn(min = 48.dp), enabled = enabled) {
                Text(text = if (event.plannedAbsent) "欠席予定を解除" else "欠席する予定にする")
            }
            TextButton(onClick = onEdit, modifier = Modifier.heightIn(min = 48.dp), enabled = enabled) {
                Text("編集")
            }
            // The mirror of the absence toggle: marking completed clears plannedAbsent, while
            // un-completing keeps it, so the two flags never end up both set through these
            // buttons.
            TextButton(
                onClick = remember(onAction, event) { fun() { onAction(event.copy(completed = !event.completed, plannedAbsent = if (!event.completed) false else event.plannedAbsent)) } },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = enabled,
            ) {
                Text("完了状態を切り替える")
            }
            // Reset is offered only when there is an override to undo. It clears the reschedule
            // and absence flags but leaves completed untouched.
            if (event.personallyRescheduled || event.plannedAbsent) {
                TextButton(onClick = remember(onAction, event) { fun() { onAction(event.copy(personallyRescheduled = false, plannedAbsent = false)) } }, modifier = Modifier.heightIn(min = 48.dp), enabled = enabled) {
                    Text("個人設定をリセット")
                }
            }
        }
    }
}
