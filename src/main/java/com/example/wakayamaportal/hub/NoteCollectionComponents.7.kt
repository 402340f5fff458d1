package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ai.AiThinkingLevelSelector
import com.example.wakayamaportal.ai.AiThinkingSettings
import com.example.wakayamaportal.ai.rememberPremiumCapability
import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteCollection
import com.example.wakayamaportal.study.StudyNoteFullText

@Composable
private fun StudyNoteCollectionReportMaterialPackPanel(
    collection: StudyNoteCollection,
    notes: List<StudyNote>,
    visible: Boolean,
    busy: Boolean,
    error: String?,
    onToggleVisible: () -> Unit,
    onCopy: () -> Unit,
    onCreate: () -> Unit
) {
    val colors = LocalHubTheme.current
    // Trimming makes a whitespace-only pack count as blank, so the panel offers creation instead
    // of an empty preview.
    val pack = collection.reportMaterialPack.trim()
    // Keyed on the collection id, so switching collections closes the full-text view, while a
    // configuration change keeps it open.
    var fullTextOpen by rememberSaveable(collection.id) { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        HorizontalDivider(color = colors.border.copy(alpha = 0.5f))
        Text(
            "レポート素材パック",
            color = colors.primary,
            style = MaterialTheme.typography.titleMedium
        )
        if (pack.isBlank()) {
            val context = LocalContext.current
            val premium = rememberPremiumCapability()
            // Not keyed on premium status, so this first read may use a premium flag that has not
            // loaded yet. The effect below corrects it.
            var thinkingLevel by remember {
                mutableStateOf(AiThinkingSettings.load(context, premium.active))
            }
            // Reload the saved level once the premium status is known.
            LaunchedEffect(premium.loaded, premium.active) {
                if (premium.loaded) {
                    thinkingLevel = AiThinkingSettings.load(context, premium.active)
                }
            }
            Text(
                "このまとめの${notes.size}件から1つ作れます。",
                color = colors.muted,
                style = MaterialTheme.typography.bodyMedium
            )
            AiThinkingLevelSelector(
                level = thinkingLevel,
                premiumActive = premium.active,
                onLevelChange = { thinkingLevel = it },
                enabled = !busy,
                modelLabel = premium.modelLabel
            )
            // While busy, both this button and the level selector are disabled, so a second create
            // cannot start mid-request.
            AppAction(
                label = if (busy) "作成中…" else "素材パックを作成",
                onClick = onCreate,
                symbol = UiSymbol.Edit,
                enabled = !busy
            )
        } else {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                AppAction(
                    label = if (visible) "閉じる" else "開く",
                    onClick = onToggleVisible,
                    symbol = if (visible) UiSymbol.Close else UiSymbol.Book
                )
                AppAction("コピー", onCopy)
            }
            if (visible) {
                SelectionContainer {
                    // The preview stops at six lines. The action below opens the whole pack.
                    Text(
                        pack,
                        color = colors.primary,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 6,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                AppAction(
                    label = "素材パックの全文を開く",
                    onClick = { fullTextOpen = true },
                    symbol = UiSymbol.Book
                )
            }
        }
        // Errors show under both the create and preview states.
        if (!error.isNullOrBlank()) {
            Text(
                error,
                color = colors.dangerText,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
    // This sits outside the Column and depends only on fullTextOpen. Collapsing the preview
    // therefore does not close an open full-text view.
    if (fullTextOpen) {
        StudyNoteFullText(
            "レポート素材パック",
            pack,
            onDismiss = { fullTextOpen = false },
            onCopy = onCopy
        )
    }
}
