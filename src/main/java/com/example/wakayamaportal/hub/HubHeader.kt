/*
 * Header composables for the hub screens, drawn with colours from LocalHubTheme. PlainHeader shows
 * a title and an optional subtitle, and MoreHeader puts one beside an AppAction. Two private
 * composables are also built here: a circular release-notes button and a two-option theme toggle.
 * The toggle keeps no state of its own. It gets the current theme id from its caller and reports
 * taps back as id strings. All icons are drawn on a Canvas from fractions of its size, so they
 * scale with whatever size the Canvas is given.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.pelbeNixShape

@Composable
fun PlainHeader(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    // Colours come from the composition local, so the header follows whichever hub theme is
    // provided above it.
    val colors = LocalHubTheme.current
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(title, style = MaterialTheme.typography.headlineSmall, color = colors.primary, fontWeight = FontWeight.SemiBold)
        // A subtitle that is empty or only whitespace skips both the spacer and the text, so no
        // 4dp gap is left behind. MoreHeader relies on this when it passes "".
        if (subtitle.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = colors.muted)
        }
    }
}

@Composable
fun MoreHeader(
    onOpenReleaseNotes: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the width the action leaves, which pushes the action to
        // the row's end.
        PlainHeader(title = "その他", subtitle = "", modifier = Modifier.weight(1f))
        AppAction(text = "更新内容", onClick = onOpenReleaseNotes, symbol = UiSymbol.Note)
    }
}

@Composable
private fun ReleaseNotesButton(
    onClick: () -> Unit,
) {
    val colors = LocalHubTheme.current
    // The Canvas has no text, so the semantics label is what screen readers announce for this 50dp
    // circle.
    Surface(
        modifier = Modifier
            .size(50.dp)
            .semantics { contentDescription = "更新内容" }
            .clickable(onClick = onClick),
        shape = CircleShape,
        color = Color.White.copy(alpha = 0.92f),
        border = BorderStroke(1.dp, colors.border.copy(alpha = 0.72f)),
        shadowElevation = 0.dp,
    ) {
        // Speech bubble with two text lines inside.
        Canvas(modifier = Modifier.padding(12.dp)) {
            val line = colors.accent
            val paper = Color.White
            // drawLine takes pixels, so the 2.5dp width is converted for the current density.
            val stroke = 2.5.dp.toPx()
            // Traces a rounded box from y 0.18 to 0.72 whose corners are quadratic curves spanning
            // 0.08 of the width. From the bottom edge, a tail drops between x 0.56 and 0.40 to a
            // point at (0.38, 0.90). drawPath fills it by default.
            val tail = Path().apply {
                moveTo(size.width * 0.16f, size.height * 0.18f)
                lineTo(size.width * 0.84f, size.height * 0.18f)
                quadraticTo(size.width * 0.92f, size.height * 0.18f, size.width * 0.92f, size.height * 0.28f)
                lineTo(size.width * 0.92f, size.height * 0.62f)
                quadraticTo(size.width * 0.92f, size.height * 0.72f, size.width * 0.82f, size.height * 0.72f)
                lineTo(size.width * 0.56f, size.height * 0.72f)
                lineTo(size.width * 0.38f, size.height * 0.90f)
                lineTo(size.width * 0.40f, size.height * 0.72f)
                lineTo(size.width * 0.16f, size.height * 0.72f)
                quadraticTo(size.width * 0.08f, size.height * 0.72f, size.width * 0.08f, size.height * 0.62f)
                lineTo(size.width * 0.08f, size.height * 0.28f)
                quadraticTo(size.width * 0.08f, size.height * 0.18f, size.width * 0.16f, size.height * 0.18f)
                close()
            }
            // The bubble is filled first and the white lines are drawn after it; reversing the
            // order would hide the lines.
            drawPath(tail, line)
            drawLine(
                color = paper,
                start = Offset(size.width * 0.28f, size.height * 0.38f),
                end = Offset(size.width * 0.72f, size.height * 0.38f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            // This second line ends at 0.62 instead of 0.72, so the two strokes read as uneven
            // lines of text.
            drawLine(
                color = paper,
                start = Offset(size.width * 0.28f, size.height * 0.54f),
                end = Offset(size.width * 0.62f, size.height * 0.54f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}

@Composable
private fun ThemeToggle(
    visualThemeId: String,
    onThemeSelected: (String) -> Unit,
) {
    val colors = LocalHubTheme.current
    Surface(
        shape = pelbeNixShape(24),
        color = Color.White.copy(alpha = 0.92f),
        border = BorderStroke(1.dp, colors.border.copy(alpha = 0.72f)),
        shadowElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier.padding(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selection is plain string equality. Any id other than "seaside" or "mikan"
                // leaves both buttons unhighlighted, and a tap only passes the id to the caller,
                // which must feed the new value back in.
                ThemeIconButton(
                    selected = visualThemeId == "seaside",
                    contentDescription = "うみテーマ",
                    onClick = { onThemeSelected("seaside") },
                    icon = { SeasideIcon() },
                )
                ThemeIconButton(
                    selected = visualThemeId == "mikan",
                    contentDescription = "みかんテーマ",
                    onClick = { onThemeSelected("mikan") },
                    icon = { MikanIcon() },
                )
            }
        }
    }
}

@Composable
private fun ThemeIconButton(
    selected: Boolean,
    contentDescription: String,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    val colors = LocalHubTheme.current
    // A selected button gets the soft accent fill and an accent border. An unselected one keeps
    // the same 1dp border in transparent colour, so only colours change between the two states.
    Surface(
        modifier = Modifier
            .size(48.dp)
            .semantics { this.contentDescription = contentDescription }
            .clickable(onClick = onClick),
        shape = CircleShape,
        color = if (selected) colors.accentSoft.copy(alpha = 0.95f) else Color.Transparent,
        border = BorderStroke(1.dp, if (selected) colors.accent.copy(alpha = 0.42f) else Color.Transparent),
        shadowElevation = 0.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            icon()
        }
    }
}

@Composable
private fun SeasideIcon() {
    Canvas(modifier = Modifier.size(24.dp)) {
        // Two cubic curves form an S. The first arches up, with controls at y 0.36, from x 0.08 to
        // 0.52. The second dips down, with controls at y 0.78, to x 0.94. Both ends sit at y 0.58.
        val wave = Path().apply {
            moveTo(size.width * 0.08f, size.height * 0.58f)
            cubicTo(
                size.width * 0.25f,
                size.height * 0.36f,
                size.width * 0.38f,
                size.height * 0.36f,
                size.width * 0.52f,
                size.height * 0.58f,
            )
            cubicTo(
                size.width * 0.65f,
                size.height * 0.78f,
                size.width * 0.78f,
                size.height * 0.78f,
                size.width * 0.94f,
                size.height * 0.58f,
            )
        }
        // The stroke width 3.2 is in raw pixels, not dp, so its thickness relative to the 24dp
        // icon changes with screen density.
        drawPath(wave, Color(0xFF2F8FB1), style = Stroke(width = 3.2f, cap = StrokeCap.Round))
        // On a 24dp canvas the radius is 24 × 0.12 = 2.88dp. It is centred up and to the left of
        // the wave's first crest.
        drawCircle(
            color = Color(0xFF7EC8D9),
            radius = size.minDimension * 0.12f,
            center = Offset(size.width * 0.30f, size.height * 0.33f),
        )
    }
}

@Composable
private fun MikanIcon() {
    Canvas(modifier = Modifier.size(24.dp)) {
        // On a 24dp canvas the radius is 24 × 0.33 ≈ 7.9dp. The centre sits below the middle at y
        // 0.58, leaving room above for the leaf.
        drawCircle(
            color = Color(0xFFF28C28),
            radius = size.minDimension * 0.33f,
            center = Offset(size.width * 0.48f, size.height * 0.58f),
        )
        // This smaller, lighter circle is drawn after the fruit, so it stays on top as a highlight
        // offset up and to the left.
        drawCircle(
            color = Color(0xFFFFB45A),
            radius = size.minDimension * 0.12f,
            center = Offset(size.width * 0.36f, size.height * 0.48f),
        )
        // The second curve returns to the start point (0.51, 0.27), which closes the leaf outline
        // so the fill has a closed shape.
        val leaf = Path().apply {
            moveTo(size.width * 0.51f, size.height * 0.27f)
            cubicTo(
                size.width * 0.60f,
                size.height * 0.08f,
                size.width * 0.82f,
                size.height * 0.13f,
                size.width * 0.79f,
                size.height * 0.34f,
            )
            cubicTo(
                size.width * 0.67f,
                size.height * 0.35f,
                size.width * 0.58f,
                size.height * 0.32f,
                size.width * 0.51f,
                size.height * 0.27f,
            )
        }
        drawPath(leaf, Color(0xFF4F7A4A))
    }
}
