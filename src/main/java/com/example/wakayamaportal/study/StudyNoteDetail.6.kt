package com.example.wakayamaportal.study

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.TextButton

@Composable
private fun NoteListSection(
    title: String,
    items: List<String>,
    copy: (String, String) -> Unit,
    emptyText: String = ""
) {
    // Keyed by title, so the expanded flag survives recreation and starts collapsed again when a
    // different title reuses this slot.
    val expanded = rememberSaveable(title) { mutableStateOf(false) }
    val preview = 3
    NoteCard {
        if (items.isNotEmpty()) {
            // Rebuilt only when copy, title or items change; copies one bullet per line, e.g.
            // ["a","b"] becomes "・a\n・b".
            val copySection = remember(copy, title, items) {
                {
                    copy(title, items.joinToString("\n") { "・$it" })
                }
            }
            StudyNoteSectionHeading(
                title = title,
                onCopy = copySection
            )
        } else {
            // With no items there is nothing to copy, so a plain divider and title replace the
            // heading.
            HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f))
            Text(
                title,
                modifier = Modifier.padding(top = 6.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
        if (items.isEmpty()) {
            Text(
                text = emptyText,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Only these four titles count as long-bodied; any other title gives false.
        val longBody = setOf(
            "セクション別要約",
            "重要語句",
            "レポートに使える視点",
            "課題・提出物チェック"
        ).contains(title)
        SelectionContainer {
            NoteListBulletItems(
                items = items,
                expanded = expanded,
                longBody = longBody
            )
        }
        // The toggle appears only above three items, e.g. four items shows "全4件".
        if (items.size > preview) {
            val toggleExpand = remember(expanded) {
                { expanded.value = !expanded.value }
            }
            TextButton(
                onClick = toggleExpand,
                modifier = Modifier.heightIn(min = 48.dp)
            ) {
                Icon(
                    imageVector = if (expanded.value) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                    contentDescription = null
                )
                Spacer(Modifier.width(8.dp))
                Text(if (expanded.value) "一部だけ表示" else "続きを表示（全${items.size}件）")
            }
        }
    }
}
