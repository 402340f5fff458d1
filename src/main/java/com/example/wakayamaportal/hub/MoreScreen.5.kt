package com.example.wakayamaportal.hub

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Header item of the more tab: the hub header, or a back action and the title of the open settings section.
private fun LazyListScope.moreTabItem(onOpenTimetable: () -> Unit, moreTabView: MutableState<Int>) {
    item {
        val current = moreTabView.value
        when {
            current == 0 -> {
                MoreHeader(onOpenTimetable)
            }
            else -> Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Keyed on the state object, so the same lambda is reused across recompositions.
                // Setting 0 makes this item show the hub header again.
                val backToMoreHub = remember(moreTabView) { { moreTabView.value = 0 } }
                AppAction(
                    text = "その他に戻る",
                    onClick = backToMoreHub,
                    modifier = Modifier.testTag("settings-section-back"),
                    symbol = UiSymbol.Back
                )
                PlainHeader(
                    title = when (current) {
                        // Only 0 shows the hub header. 1, 2, 3 and 5 get their own titles, and
                        // every other value, 4 or an unknown one, falls through to the AI title.
                        1 -> "大学サービス"
                        2 -> "同期・通学"
                        3 -> "アカウント"
                        5 -> "外観・文字"
                        else -> "AI機能・承認"
                    },
                    subtitle = "",
                    modifier = Modifier.testTag("settings-section-title")
                )
            }
        }
    }
}
// Opens the URL in an external app; failures are ignored.
private fun openUrl(context: Context, url: String) { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }

@Composable private fun ColumnScope.sectionCard(onOpenMoodle: () -> Unit, onOpenLibrary: () -> Unit, expandExternal: MutableState<Boolean>) {
    // Read once so the subtitle, the checked state and whether the service rows appear all agree
    // within one composition.
    val expanded = expandExternal.value
    SettingsToggleRow(
        title = "外部リンク",
        subtitle = if (expanded) "Moodleと図書館予約を表示中" else "Moodle、図書館予約",
        checked = expanded,
        onClick = remember { { expandExternal.value = !expandExternal.value } }
    )
    if (expanded) {
        ServiceRow(
            "Moodle",
            "授業資料・課題",
            onOpenMoodle
        )
        ServiceRow(
            "図書館グループ学習室予約",
            "予約システム",
            onOpenLibrary,
            false
        )
    }
}
