package com.example.wakayamaportal.timetable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.hub.AppIcon
import com.example.wakayamaportal.hub.UiSymbol

// Header of the timetable screen: back button, title with the academic year, palette button,
// and an overflow menu with the sync action once a timetable has been saved.
@Composable
private fun HeaderBar(
    year: Int,
    onBack: () -> Unit,
    onColors: () -> Unit,
    colorsEnabled: Boolean,
    hasSavedTimetable: Boolean,
    isSyncing: Boolean,
    onSync: () -> Unit
) {
    val colors = LocalTimetableTheme.current
    // Remembered across recompositions; it resets only on dismiss or after the sync item is
    // tapped.
    var isMenuExpanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.size(48.dp).semantics { contentDescription = "戻る" }
        ) {
            AppIcon(symbol = UiSymbol.Back, tint = colors.text)
        }
        // weight(1f) lets the title column take all spare width, which pushes the palette and menu
        // buttons to the row's end even with Arrangement.Start.
        Column(
            modifier = Modifier.weight(1f).padding(start = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "時間割",
                color = colors.text,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = "${year}年度",
                color = colors.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // When colorsEnabled is false the button is disabled and its icon drops to the muted
        // colour at 40% alpha, so it looks inactive too.
        IconButton(
            onClick = onColors,
            modifier = Modifier.size(48.dp).semantics { contentDescription = "科目の色を変更" },
            enabled = colorsEnabled
        ) { TimetablePaletteIcon(color = if (colorsEnabled) colors.accent else colors.muted.copy(alpha = 0.4f)) }
        // The overflow menu, and so the sync action, exists only once a timetable is saved;
        // otherwise the row ends at the palette button.
        if (hasSavedTimetable) {
            // Box gives the DropdownMenu the icon button as its anchor.
            Box {
                IconButton(
                    onClick = { isMenuExpanded = true },
                    modifier = Modifier.size(48.dp).testTag("timetable-menu").semantics { contentDescription = "時間割のその他の操作" }
                ) {
                    AppIcon(symbol = UiSymbol.More, tint = colors.text)
                }
                DropdownMenu(
                    expanded = isMenuExpanded,
                    onDismissRequest = { isMenuExpanded = false }
                ) {
                    // The item is disabled while isSyncing, so this menu cannot start a second
                    // sync mid-run. onSync is called before the menu closes.
                    DropdownMenuItem(
                        text = { Text(if (isSyncing) "同期中…" else "時間割を同期") },
                        onClick = {
                            onSync()
                            isMenuExpanded = false
                        },
                        enabled = !isSyncing,
                        modifier = Modifier.testTag("timetable-sync-menu-action"),
                        leadingIcon = { AppIcon(symbol = UiSymbol.Refresh, tint = colors.accent) }
                    )
                }
            }
        }
    }
}
