/*
 * Renders a dismissible card that introduces the AI features, with a guide action and a button
 * that re-checks unlock status. The card keeps no state of its own: the caller passes whether a
 * check is running and the latest status text, and handles all three callbacks. While checking is
 * true, the check button is disabled and shows a progress label, so it cannot fire again until the
 * caller clears the flag.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.TextButton

/** Intro card for the AI features, with a "利用方法・申請" link and a button to
 *  re-check the unlock status right away. */
@Composable
internal fun HomeAiPlusIntroCard(
    checking: Boolean,
    status: String,
    onOpenGuide: () -> Unit,
    onCheckUnlock: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalHubTheme.current
    SectionCard("AI機能", "", {
        // The close button only forwards to onDismiss, so hiding the card is up to the caller.
        TextButton(onDismiss) {
            Text("閉じる")
        }
    }) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "録音の要約と、メモからの下書き作成に使えます。",
                color = colors.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the guide action whatever row width the check button leaves.
                AppAction("利用方法・申請", onOpenGuide, Modifier.weight(1f))
                // The 48dp minimum height keeps the touch target usable even though a text button
                // can be shorter.
                TextButton(onCheckUnlock, modifier = Modifier.heightIn(min = 48.dp), enabled = !checking) {
                    Text(if (checking) "確認中…" else "承認状態を確認")
                }
            }
            // Skipping a blank status also avoids an extra 10dp gap from spacedBy, which adds
            // space only between children that are present.
            if (status.isNotBlank()) {
                Text(status, color = colors.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
