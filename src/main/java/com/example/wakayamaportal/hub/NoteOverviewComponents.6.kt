package com.example.wakayamaportal.hub

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.ui.theme.PelbeNixSurface
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.pelbeNixShape

@Composable
private fun NoteLibraryAction(title: String, subtitle: String, symbol: UiSymbol, tone: ActionTone = ActionTone.INFO, onClick: () -> Unit) {
    val c = localHubTheme.current
    // clickable comes before padding, so the padding is inside the touch target and ripple, and
    // heightIn keeps the row at least 76dp tall even with short text.
    Row(Modifier.fillMaxWidth().heightIn(min = 76.dp).clickable(role = Role.Button, onClick = onClick).padding(horizontal = 12.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The tone only colours the leading icon; the text and chevron always use the theme
        // colours.
        AppIcon(symbol, Modifier.size(24.dp), actionColors(c, tone).first)
        // The weight lets the text column take the leftover width, which keeps the chevron on the
        // trailing edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.Medium, color = c.primary, fontSize = 16.sp, lineHeight = 22.sp)
            Text(subtitle, color = c.muted, fontSize = 14.sp, lineHeight = 20.sp)
        }
        AppIcon(UiSymbol.ChevronRight, Modifier.size(18.dp), c.muted)
    }
}

@Composable
private fun NoteLibraryEmpty(query: String, filter: StudyNoteFilter, onReset: () -> Unit) {
    val c = localHubTheme.current
    // A query of only whitespace counts as no query, so only real text or a filter other than ALL
    // marks the empty result as filtered.
    val filtered = query.isNotBlank() || filter != StudyNoteFilter.ALL
    // Shared content for both layouts.
    val content: @Composable () -> Unit = {
        NoteLibraryEmptyContent(c, filtered, onReset)
    }
    if (isDesk(c)) {
        PelbeNixSurface(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.surface,
            shape = pelbeNixShape(12)
        ) {
            content()
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    }
}
