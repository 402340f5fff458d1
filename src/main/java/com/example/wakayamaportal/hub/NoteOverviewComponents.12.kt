package com.example.wakayamaportal.hub

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.PelbeNixTheme
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.connectColorScheme
import com.example.wakayamaportal.ui.theme.deskInk
import com.example.wakayamaportal.ui.theme.deskLine
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.semantic
import com.example.wakayamaportal.ui.theme.pelbeNixShape

/**
 * Takes colors from the caller instead of reading localHubTheme. Previews therefore pass the same
 * scheme here as to PelbeNixTheme.
 */
@Composable
internal fun StudyNoteCollectionSuggestionCard(
    suggestion: StudyNoteCollectionSuggestion,
    colors: PelbeNixThemeColors,
    canAdd: Boolean,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = pelbeNixShape(12),
        colors = CardDefaults.cardColors(containerColor = colors.success.copy(alpha = 0.10f)),
        border = BorderStroke(1.dp, colors.success.copy(alpha = 0.24f))
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the header and title all the width left after the spacer and
                // the count, so a long title ellipsizes instead of pushing the count off the card.
                Column(modifier = Modifier.weight(1f)) {
                    // canAdd switches both this header and the button label between the "add to
                    // summary" and "create summary" wording.
                    Text(
                        text = if (canAdd) "まとめに追加できるノートがあります" else "まとめ候補があります",
                        color = colors.success,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = suggestion.title,
                        color = colors.primary,
                        style = MaterialTheme.typography.titleSmall,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 22.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                // Shows the suggestion's own counters rather than the size of notes. The preview
                // data renders "3/7本" even though it holds two notes.
                Text(
                    text = "${suggestion.savedCount}/${suggestion.totalCount}本",
                    color = colors.success,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Medium
                )
            }
            // lessonNo is a String, so this sort is lexicographic. Zero-padded numbers such as
            // "000" and "067" keep numeric order, but unpadded ones would not ("10" sorts before
            // "9"). Titles are joined with " / " and cut to two lines.
            Text(
                text = suggestion.notes
                    .sortedBy { it.lessonNo }
                    .joinToString(" / ") { it.lessonTitle },
                color = colors.muted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            QuickAccessButton(
                text = if (canAdd) "まとめに追加する" else "まとめを作成する",
                modifier = Modifier.fillMaxWidth(),
                onClick = onClick
            )
        }
    }
}

@Composable
fun StudyNoteManualCollectionGuideCard(
    noteCount: Int,
    onStart: () -> Unit
) {
    val colors = localHubTheme.current
    val semantic = colors.semantic
    val positive = semantic.positive
    val containerColor = if (colors.isDesk) colors.surface else colors.surfaceTint
    // Desk themes get a flat rectangle with the desk line and ink border and no shadow. Other
    // themes get 12-radius corners, seasideShadow and a faint positive border.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (colors.isDesk) Modifier else Modifier.seasideShadow(3.dp, innerCardRadius)),
        shape = if (colors.isDesk) RectangleShape else pelbeNixShape(12),
        color = containerColor,
        shadowElevation = 0.dp,
        border = BorderStroke(if (colors.isDesk) deskLine else 1.dp, if (colors.isDesk) deskInk else positive.copy(alpha = 0.24f))
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "まとめノートを作成できます",
                color = positive,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Medium
            )
            // With softWrap = false the text stays on one line and ends in an ellipsis at the card
            // width. maxLines = 2 only matters if the string has an explicit line break.
            Text(
                text = "記録済みノートを手動でまとめられます",
                color = colors.primary,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "選択したノートから復習ノートを作成します",
                color = colors.muted,
                style = MaterialTheme.typography.bodySmall
            )
            // Only the label depends on noteCount: 0 or 1 shows the shortage text, and 2 or more
            // shows the create text. onStart is passed through the same way in both cases.
            QuickAccessButton(
                text = if (noteCount <= 1) "ノートが不足しています" else "まとめを作成する",
                modifier = Modifier.fillMaxWidth(),
                onClick = onStart
            )
        }
    }
}

@Preview(name = "connect light", showBackground = true, widthDp = 360)
@Composable
private fun StudyNoteCollectionSuggestionCardLightPreview() {
    PelbeNixTheme(colors = connectColorScheme(dark = false)) {
        StudyNoteCollectionSuggestionCard(
            suggestion = studyNoteCollectionSuggestionCardPreviewSuggestion(),
            colors = connectColorScheme(dark = false),
            canAdd = false,
            onClick = {}
        )
    }
}

@Preview(name = "connect dark", showBackground = true, widthDp = 360)
@Composable
private fun StudyNoteCollectionSuggestionCardDarkPreview() {
    PelbeNixTheme(colors = connectColorScheme(dark = true)) {
        StudyNoteCollectionSuggestionCard(
            suggestion = studyNoteCollectionSuggestionCardPreviewSuggestion(),
            colors = connectColorScheme(dark = true),
            canAdd = false,
            onClick = {}
        )
    }
}

private fun studyNoteCollectionSuggestionCardPreviewSuggestion(): StudyNoteCollectionSuggestion {
    val notes = listOf(
        StudyNote(
            id = "preview-note-1",
            lessonNo = "000",
            lessonTitle = "連日の暑さから",
            lessonSubtitle = "",
            memo = "備忘1",
            becky = "",
            checks = emptyMap(),
            links = emptyList(),
            customCards = emptyList(),
            updatedAt = 0L
        ),
        StudyNote(
            id = "preview-note-2",
            lessonNo = "067",
            lessonTitle = "岡山の校長が日教組をバッサリ",
            lessonSubtitle = "",
            memo = "備忘2",
            becky = "",
            checks = emptyMap(),
            links = emptyList(),
            customCards = emptyList(),
            updatedAt = 0L
        )
    )
    // targetLessonNos is built from the notes list, giving ["000", "067"]. savedCount, totalCount
    // and nextGoal are set independently of it.
    return StudyNoteCollectionSuggestion(
        themeKey = "ransum",
        themeLabel = "ランサムウェア",
        notes = notes,
        savedCount = 3,
        totalCount = 7,
        nextGoal = 10,
        latestSavedAt = 0L,
        targetLessonNos = notes.map { it.lessonNo }
    )
}

@Preview(name = "guide light", showBackground = true, widthDp = 360)
@Composable
private fun StudyNoteManualCollectionGuideCardLightPreview() {
    PelbeNixTheme(colors = connectColorScheme(dark = false)) {
        StudyNoteManualCollectionGuideCard(
            noteCount = 2,
            onStart = {}
        )
    }
}

@Preview(name = "guide dark", showBackground = true, widthDp = 360)
@Composable
private fun StudyNoteManualCollectionGuideCardDarkPreview() {
    PelbeNixTheme(colors = connectColorScheme(dark = true)) {
        StudyNoteManualCollectionGuideCard(
            noteCount = 2,
            onStart = {}
        )
    }
}
