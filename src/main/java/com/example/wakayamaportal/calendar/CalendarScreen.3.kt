package com.example.wakayamaportal.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.hub.AppIcon
import com.example.wakayamaportal.hub.UiSymbol
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.semantic

// Display and history card: restoring hidden events, undo, and the collapsible list of deleted personal events.
@Composable private fun CalendarContent(
    colors: PelbeNixThemeColors,
    state: CalendarDayState?,
    enabled: Boolean,
    model: CalendarViewModel,
    showDeleteRestore: MutableState<Boolean>,
    uiState: State<CalendarUiState>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("表示・履歴", style = MaterialTheme.typography.titleMedium)
        Text("大学予定と課題は読み取り専用です。欠席予定・非表示・日程変更は、この端末のカレンダー上だけに反映します。", color = colors.muted, style = MaterialTheme.typography.bodySmall)
        // 非表示にした予定だけを復元対象に表示する。
        state?.events.orEmpty().filter { it.hidden }.forEach { event -> TextButton({ restoreHiddenEvent(model, event) }, enabled = enabled, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("非表示の予定を戻す: " + event.title, modifier = Modifier.fillMaxWidth()) } }
        val ui = calendarUiState(uiState)
        // This warning appears only when at least one personal change can no longer be applied.
        // Otherwise nothing is shown.
        if (ui.orphanedOverrideCount > 0) Text("元の大学予定が変わり適用できない個人変更が" + ui.orphanedOverrideCount + "件あります。元データは保持しています。", color = colors.semantic.caution, style = MaterialTheme.typography.bodySmall)
        // Undo needs both the screen to be enabled and undo history to exist.
        TextButton({ model.execute(CalendarCommand.Undo) }, enabled = enabled && ui.canUndo, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("戻す", modifier = Modifier.fillMaxWidth()) }
        HorizontalDivider(color = colors.border)
        // The toggle is not gated by `enabled`, so the deleted list can still be opened and read
        // while the restore buttons inside stay disabled. The arrow icon reads the same flag, so
        // it always matches the expanded state.
        TextButton({ setExpanded(showDeleteRestore, !isExpanded(showDeleteRestore)) }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("削除した個人予定を確認", Modifier.weight(1f), textAlign = TextAlign.Start); AppIcon(if (isExpanded(showDeleteRestore)) UiSymbol.ArrowUp else UiSymbol.ArrowDown, Modifier.size(18.dp)) }
        if (isExpanded(showDeleteRestore)) {
            // With an empty list, the forEach below adds no rows, so this message is the only
            // content.
            if (ui.deletedEvents.isEmpty()) Text("削除した個人予定はありません。", color = colors.muted, style = MaterialTheme.typography.bodySmall)
            // Each deleted event gets its own restore button, showing its date to tell apart
            // same-titled events.
            ui.deletedEvents.forEach { event -> TextButton({ restoreDeletedEvent(model, event) }, enabled = enabled, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("復元: ${event.date} ${event.title}", modifier = Modifier.fillMaxWidth()) } }
        }
    }
}
