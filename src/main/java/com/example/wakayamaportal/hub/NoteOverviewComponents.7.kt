package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.isDesk

// Body shown when the note library has no notes to list; when a filter is active it
// offers an action to clear it.
@Composable
private fun NoteLibraryEmptyBody(
    colors: PelbeNixThemeColors,
    filtered: Boolean,
    onClearFilter: () -> Unit,
) {
    // Desk layouts get 16dp of padding and others 4dp, while the 8dp spacing separates the title,
    // the body and the optional action.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(if (colors.isDesk()) 16.dp else 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The same filtered flag picks both the title and the body, so the two texts always
        // describe the same case.
        val title = if (filtered) "条件に合うノートはありません" else "保存したノートがここに並びます"
        Text(text = title, color = colors.primary, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, lineHeight = 24.sp)
        val body = if (filtered) "検索語や絞り込みを変えてみてください。" else "「作成」から、録音やメモで始められます。"
        Text(text = body, color = colors.muted, fontSize = 14.sp, lineHeight = 20.sp)
        // The clear action appears only under a filter. An unfiltered empty library shows text
        // alone.
        if (filtered) {
            AppAction(
                text = "絞り込みを解除",
                symbol = UiSymbol.Close,
                onClick = onClearFilter,
            )
        }
    }
}

// Places the given composable slot.
@Composable
private fun NoteLibraryEmptySlot(content: @Composable () -> Unit) {
    content()
}
