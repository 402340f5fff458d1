package com.example.wakayamaportal.hub

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.ui.theme.PelbeNixSurface
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.deskInk
import com.example.wakayamaportal.ui.theme.deskLine
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.semantic
import com.example.wakayamaportal.ui.theme.pelbeNixShape

@Composable
private fun StudyNoteCourseRow(
    group: StudyNoteCourseGroup,
    colors: PelbeNixThemeColors,
    selected: Boolean,
    subtitle: String? = null,
    onClick: () -> Unit
) {
    // Clickable sits before padding so the padded area is also tappable; the 80dp minimum keeps
    // one-line and two-line rows the same height.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 80.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppIcon(UiSymbol.Folder, Modifier.size(28.dp), if (selected) colors.primary else colors.muted)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                group.title,
                fontSize = 16.sp,
                lineHeight = 22.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Medium,
                color = if (selected) colors.primary else colors.muted
            )
            // With 3 notes and 2 collections this reads "3件 + まとめ2"; with no collections it is
            // just "3件".
            Text(
                if (group.collections.isNotEmpty()) "${group.notes.size}件 + まとめ${group.collections.size}" else "${group.notes.size}件",
                fontSize = 14.sp,
                lineHeight = 20.sp,
                color = colors.muted
            )
            // The third line appears only for a non-null subtitle; an empty string still takes up
            // a line.
            subtitle?.let {
                Text(
                    it,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = colors.muted
                )
            }
        }
        AppIcon(UiSymbol.ChevronRight, Modifier.size(18.dp), colors.muted)
    }
}

@Composable
fun StudyNoteCollectionSuggestionCard(
    suggestion: StudyNoteCollectionSuggestion,
    onApply: () -> Unit
) {
    val colors = LocalHubTheme.current
    // A suggestion counts as selected once it already maps to an existing collection; only the
    // icon tint reacts to this, not the border or fill.
    val selected = suggestion.existingCollection != null
    // The desk theme gets a square, shadowless card with the desk ink border; other themes get a
    // 12-radius card on the soft positive fill with a 1dp border at 34% alpha.
    PelbeNixSurface(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (colors.isDesk) Modifier else Modifier.seasideShadow(4.dp, innerCardRadius)),
        shape = if (colors.isDesk) RectangleShape else pelbeNixShape(12),
        color = if (colors.isDesk) colors.surface else colors.semantic.positiveSoft,
        shadowElevation = 0.dp,
        border = BorderStroke(
            if (colors.isDesk) deskLine else 1.dp,
            if (colors.isDesk) deskInk else colors.semantic.positive.copy(alpha = 0.34f)
        )
    ) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Spaces.sm)
        ) {
            // Padding covers start, end and top only, so the card adds no bottom inset below the
            // content.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = Spaces.base, end = Spaces.base, top = Spaces.base),
                horizontalArrangement = Arrangement.spacedBy(Spaces.md),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The folder glyph is chosen only while the suggestion still needs a title; cached
                // and bookmarked are fixed off because a suggestion has neither state.
                AppIcon(
                    resolvedAppIconSymbol(
                        suggestion.targetType,
                        cached = false,
                        bookmarked = false,
                        folder = suggestion.readiness == StudyNoteCollectionSuggestionReadiness.NeedsTitle
                    ),
                    Modifier.size(28.dp),
                    if (selected) colors.primary else colors.muted
                )
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = Heights.row),
                    verticalArrangement = Arrangement.Center
                ) {
                    suggestionCardContent(suggestion, colors, selected, onApply)
                }
            }
        }
    }
}
