/*
 * Shows an "update available" card from an AppUpdateInfo, a status string and a busy flag that the
 * caller owns, and sends button taps back through onCheck and onInstall. The card body is built
 * once as a composable lambda. It is then placed either inside a DeskWindow or inside a bordered
 * Surface, depending on colors.isDesk, so both styles show the same content. Apart from a
 * remembered version label the banner keeps no state, so the caller must update status and busy as
 * a check or install moves along.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.Button
import com.example.wakayamaportal.ui.theme.DeskWindow
import com.example.wakayamaportal.ui.theme.OutlinedButton
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.deskNote
import com.example.wakayamaportal.ui.theme.semantic
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.pelbeNixShape
import com.example.wakayamaportal.update.AppUpdateInfo
import com.example.wakayamaportal.update.AppUpdateManager

/**
 * A blank status hides the status box, and busy disables both buttons.
 */
@Composable
fun AppUpdateBanner(
    info: AppUpdateInfo,
    status: String,
    busy: Boolean,
    onCheck: () -> Unit,
    onInstall: () -> Unit
) {
    val colors = LocalHubTheme.current
    val context = LocalContext.current
    // remember has no keys, so the label is read once for this banner's composition and is not
    // read again while the banner stays on screen.
    val currentVersion = remember { AppUpdateManager.currentVersionLabel(context) }
    // The colour is picked by substring: a status containing either of the two marker words gets
    // danger, and any other text gets info.
    val statusColor = when {
        status.contains("失敗") || status.contains("検証") -> colors.danger
        else -> colors.semantic.info
    }

    // デスク表示は DeskWindow、それ以外は角丸の Surface に同じ中身を載せる。
    val content: @Composable () -> Unit = {
        // タイトルと「現在 → 新バージョン」の表示
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // weight(1f) gives the title column whatever width is left, so the version badge keeps
            // its natural width and a long title is cut to two lines with an ellipsis.
            Column(Modifier.weight(1f)) {
                // In desk mode this heading is skipped, while DeskWindow below is given its own
                // title.
                if (!colors.isDesk) {
                    Text("アップデートがあります", color = colors.semantic.info, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(3.dp))
                }
                Text(info.title, color = colors.primaryDeep, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // Under desk styling the badge uses deskNote on a plain rectangle, and otherwise a
            // tinted background with 8dp rounded corners.
            Box(
                Modifier
                    .padding(start = 10.dp)
                    .background(if (colors.isDesk) deskNote else colors.surfaceTint, if (colors.isDesk) RectangleShape else RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            ) { Text("v$currentVersion → v${info.versionName}", color = colors.primaryDeep, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, maxLines = 1) }
        }
        Spacer(Modifier.height(8.dp))
        Text(info.summary, color = colors.muted, style = MaterialTheme.typography.bodySmall)
        if (info.notes.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each note is drawn as a bulleted line, cut to two lines, with 4dp spacing
                // between notes.
                info.notes.forEach { note ->
                    Text("・${note}", color = colors.primary, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        if (status.isNotBlank()) {
            // A whitespace-only status counts as blank, so no empty box is drawn.
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth().background(colors.surfaceTint, pelbeNixShape(8)).padding(horizontal = 10.dp, vertical = 7.dp)) {
                Text(status, color = statusColor, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Medium)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
            // Both buttons are disabled while busy, so neither action can be started again until
            // the caller clears the flag. The minimum height of 48dp keeps them a usable touch
            // size.
            OutlinedButton(onCheck, enabled = !busy, modifier = Modifier.heightIn(min = 48.dp)) {
                Text("再チェック", fontWeight = FontWeight.SemiBold)
            }
            Button(onInstall, enabled = !busy, modifier = Modifier.heightIn(min = 48.dp)) {
                // The install label switches to the preparing text while busy.
                Text(if (busy) "準備中" else "更新する", fontWeight = FontWeight.SemiBold)
            }
        }
    }
    // The same content lambda goes into either frame. Only the outer chrome differs: a desk
    // window, or a 14-unit pelbeNixShape surface with a 1dp border and 16dp padding.
    if (colors.isDesk) {
        DeskWindow(title = "アップデート") { content() }
    } else {
        val shape = pelbeNixShape(14)
        Surface(Modifier.fillMaxWidth(), shape = shape, color = colors.surface, shadowElevation = 0.dp, border = BorderStroke(1.dp, colors.border)) {
            Column(Modifier.padding(16.dp)) { content() }
        }
    }
}
