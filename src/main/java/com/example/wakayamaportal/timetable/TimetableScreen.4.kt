package com.example.wakayamaportal.timetable

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.hub.AppIcon
import com.example.wakayamaportal.hub.UiSymbol
import com.example.wakayamaportal.ui.theme.LocalPelbeNixTheme
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.deskLine
import com.example.wakayamaportal.ui.theme.isDesk

private fun headerBarDismissClick(onDismiss: () -> Unit, showMenu: MutableState<Boolean>) {
    // The menu state is cleared before onDismiss runs, so the callback already sees the menu
    // closed.
    showMenu.showTimetablePresentSheet = false
    onDismiss()
}

// ヘッダーバーのメニュー表示状態
private var MutableState<Boolean>.showTimetablePresentSheet: Boolean
    get() = value
    set(value) {
        this.value = value
    }

/** パレット形のアイコンを描く */
@Composable
private fun TimetablePaletteIcon(tint: Color) {
    Canvas(modifier = Modifier.size(24.dp)) {
        // 24pt ビューボックスを Canvas 座標へ写像
        val s = size.minDimension / 24f
        // Stroke width scales with s to keep 1.7 units of the 24-unit box; at 48 px, s is 2 and
        // the stroke is 3.4 px.
        val stroke = Stroke(1.7f * s, join = StrokeJoin.Round, cap = StrokeCap.Round)

        // パレットの輪郭を線で描く
        val p1 = Path().apply {
            moveTo(12f * s, 3f * s)
            cubicTo(6f * s, 3f * s, 3f * s, 7f * s, 3f * s, 12f * s)
            cubicTo(3f * s, 18f * s, 7f * s, 21f * s, 12f * s, 21f * s)
            cubicTo(16f * s, 21f * s, 14f * s, 17f * s, 16f * s, 16f * s)
            lineTo(18f * s, 16f * s)
            cubicTo(23f * s, 16f * s, 21f * s, 3f * s, 12f * s, 3f * s)
            close()
        }
        drawPath(p1, tint, style = stroke)

        // 小円ドット
        val dots = listOf(
            Pair(7f, 10f),
            Pair(10f, 7f),
            Pair(15f, 7f),
            Pair(18f, 11f),
        )
        // Dot centres are in 24-unit coordinates and are scaled by s, like the outline.
        for ((x, y) in dots) {
            drawCircle(
                color = tint,
                radius = 1.2f * s,
                center = Offset(x * s, y * s),
            )
        }
    }
}

@Composable
private fun TimetableSync(
    state: TimetableUiState,
    onSync: () -> Unit,
    onOpenUniversity: () -> Unit,
) {
    val colors = LocalTimetableTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
        // The button is disabled while syncing so a second tap cannot start another sync before
        // the first ends.
        TextButton(
            onClick = onSync,
            enabled = !state.isSyncing,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .testTag("timetable-sync"),
        ) {
            AppIcon(UiSymbol.Refresh, tint = colors.accent)
            Spacer(Modifier.width(8.dp))
            Text(if (state.isSyncing) "同期中…" else "時間割を同期", color = colors.accent)
        }
        // A blank status adds no Text, so no empty row takes up the 4 dp spacing.
        if (state.statusText.isNotBlank()) {
            Text(
                state.statusText,
                style = MaterialTheme.typography.bodySmall,
                color = colors.text,
            )
        }
        if (state.syncMessage.isNotBlank()) {
            Text(
                state.syncMessage,
                style = MaterialTheme.typography.bodySmall,
                color = colors.muted,
            )
        }
        // The login button appears only when the state asks for login.
        if (state.needsLogin) {
            TextButton(
                onClick = onOpenUniversity,
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text("大学にログイン", color = colors.accent)
            }
        }
    }
}

@Composable
private fun CreditSummary(quarterTables: List<QuarterTimetable>) {
    val colors = LocalTimetableTheme.current
    // Only the first table whose quarter is 1 or 2 counts, so its semesterCredits stands for the
    // whole first half; with no such table the figure is 0.
    val t12 = quarterTables.firstOrNull { it.quarter in 1..2 }
    val semester12 = t12?.semesterCredits ?: 0
    // Same rule for quarters 3 and 4; an empty list gives 0 for both halves.
    val t34 = quarterTables.firstOrNull { it.quarter in 3..4 }
    val semester34 = t34?.semesterCredits ?: 0
    // デスク表示では罫線幅を deskLine にする
    val lineWidth = if (isDesk(LocalPelbeNixTheme.current)) deskLine else 1.dp
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ttShape(14),
        color = colors.panel,
        border = BorderStroke(lineWidth, colors.line),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(
                "今学期の取得予定単位",
                style = MaterialTheme.typography.titleSmall,
                color = colors.text,
            )
            Spacer(Modifier.height(18.dp))
            Row(modifier = Modifier.fillMaxWidth()) {
                CreditMetric(semester = "1・2Q", credits = semester12, modifier = Modifier.weight(1f))
                // The divider uses the same lineWidth as the panel border, so both are deskLine in
                // desk mode.
                Box(modifier = Modifier.width(lineWidth).background(colors.line))
                CreditMetric(semester = "3・4Q", credits = semester34, modifier = Modifier.weight(1f))
            }
            // The promotion note depends on the 1・2Q figure alone, so it stays hidden when only
            // 3・4Q has credits.
            if (semester12 > 0) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "1・2Q は 30 単位以上で進級要件達成",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.muted,
                )
            }
            // The graduation note shows if either half has credits, and is hidden only when both
            // are 0.
            if (semester12 > 0 || semester34 > 0) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "卒業要件 124 単位 / 4 年",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.muted,
                )
            }
        }
    }
}

@Composable
private fun CreditMetric(
    semester: String,
    credits: Int,
    modifier: Modifier = Modifier,
) {
    val colors = LocalTimetableTheme.current
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            semester,
            style = MaterialTheme.typography.bodySmall,
            color = colors.text,
        )
        Text(
            "${credits}単位",
            style = MaterialTheme.typography.titleLarge,
            color = colors.text,
        )
    }
}
