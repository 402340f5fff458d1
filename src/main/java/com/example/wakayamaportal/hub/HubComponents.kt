/*
 * Shared Compose building blocks for the hub screens: labels, summary chips, help cards, shortcut
 * tiles, action chips, empty states and list rows. Every component reads its palette from
 * LocalHubTheme.current and then splits on whether the desk theme is active. Under desk, shapes
 * are rectangular, borders use deskInk at deskLine width and no soft shadow is drawn. Under the
 * other themes, shapes use rounded radii, borders are translucent tints and depth comes from
 * seasideShadow. The only state that outlives recomposition is the dismissal flag of the help
 * card, which is stored in SharedPreferences.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.OutlinedButton
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.PelbeNixVisualTheme
import com.example.wakayamaportal.ui.theme.deskHardShadow
import com.example.wakayamaportal.ui.theme.deskInk
import com.example.wakayamaportal.ui.theme.deskLine
import com.example.wakayamaportal.ui.theme.deskNote
import com.example.wakayamaportal.ui.theme.deskPaper
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.portalRed
import com.example.wakayamaportal.ui.theme.semantic
import com.example.wakayamaportal.ui.theme.pelbeNixShape

@Composable
fun SmallGroupLabel(label: String) {
    // The palette is read from the composition local at call time, so the label follows whatever
    // hub theme is provided above it.
    val colors = LocalHubTheme.current
    Text(
        text = label,
        style = MaterialTheme.typography.labelMedium,
        color = colors.muted,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Titled value tile. The caller's accent is translated into the active theme's palette, selection
 * changes the fill and border, and the tile becomes clickable only when onClick is non-null.
 */
@Composable
fun SummaryChip(
    title: String,
    value: String,
    accent: Color,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    val colors = LocalHubTheme.current
    // Map the generic summary accents onto the active theme's palette
    val resolvedAccent = when (colors.mode) {
        // Under MIKAN three known accents are swapped for palette roles, and any other colour
        // passes through unchanged; for example, portalRed becomes colors.danger and
        // SummaryActionBlue becomes colors.accent.
        PelbeNixVisualTheme.MIKAN -> when (accent) {
            SummaryActionBlue -> colors.accent
            SummaryDoneTeal -> colors.success
            portalRed -> colors.danger
            else -> accent
        }

        // SEASIDE remaps only the teal accent, so blue, amber and red keep the caller's exact
        // colour in this theme.
        PelbeNixVisualTheme.SEASIDE -> when (accent) {
            SummaryDoneTeal -> SeasideSeaGlass
            else -> accent
        }

        else -> when (accent) {
            SummaryActionBlue -> colors.semantic.info
            // Amber is replaced by the caution colour only on dark palettes; on light palettes the
            // original amber is kept.
            SummaryWeekAmber -> if (colors.isDark) colors.semantic.caution else accent
            SummaryDoneTeal -> colors.semantic.positive
            portalRed -> colors.semantic.critical
            else -> accent
        }
    }
    val isDesk = colors.isDesk
    // The click handler is attached to the caller's modifier before the shadow modifier is chained
    // on, and a null onClick leaves the tile inert.
    val clickableModifier = if (onClick == null) modifier else modifier.clickable(onClick = onClick)
    Surface(
        modifier = clickableModifier
            .then(
                if (isDesk) {
                    Modifier
                } else {
                    // Interactive or selected chips get a deeper shadow (5dp vs 3dp). The
                    // Surface's own shadowElevation is kept at 0, so this is the only shadow
                    // drawn.
                    Modifier.seasideShadow(
                        elevation = if (selected || onClick != null) 5.dp else 3.dp,
                        shape = InnerCardRadius
                    )
                }
            ),
        color = if (isDesk) {
            // Under desk, selection is shown by the note fill rather than an accent tint, because
            // desk borders and text stay ink-coloured.
            if (selected) deskNote else colors.surface
        } else {
            // Non-desk selection tints the fill at 16% of the resolved accent, and the border at
            // 34% below, so the chosen chip reads as the same hue.
            if (selected) resolvedAccent.copy(alpha = 0.16f) else colors.surface
        },
        shape = if (isDesk) RectangleShape else InnerCardRadius,
        border = BorderStroke(
            width = if (isDesk) deskLine else 1.dp,
            color = if (isDesk) {
                deskInk
            } else if (selected) {
                resolvedAccent.copy(alpha = 0.34f)
            } else {
                colors.border.copy(alpha = 0.76f)
            }
        ),
        shadowElevation = 0.dp
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            Text(
                text = title,
                style = MaterialTheme.typography.labelMedium,
                color = colors.muted.copy(alpha = 0.92f),
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(6.dp))
            // The value carries the theme-resolved accent colour, except under desk where it falls
            // back to ink like the rest of that theme.
            Text(
                text = value,
                style = MaterialTheme.typography.headlineSmall,
                color = if (isDesk) deskInk else resolvedAccent,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Help card that, once dismissed for a given key, stays hidden on later compositions and launches.
 * All keys share one preferences file, so two cards using the same key hide together.
 */
@Composable
fun DismissibleHelpCard(
    key: String,
    title: String,
    body: String,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val colors = LocalHubTheme.current
    // The preferences handle is remembered per context, so it is not looked up again on every
    // recomposition.
    val prefs = remember(context) {
        context.getSharedPreferences("wakayama_help_hints", Context.MODE_PRIVATE)
    }
    // The card stays hidden once the user has dismissed it for this key
    var visible by remember(key) { mutableStateOf(!prefs.getBoolean(key, false)) }
    // Returning before emitting the Surface means a dismissed card takes no layout space at all.
    if (!visible) return
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (colors.isDesk) {
                    // The end and bottom padding equal the size passed to deskHardShadow, so the
                    // desk card's hard shadow is drawn inside the space this card claims.
                    Modifier.padding(end = 3.dp, bottom = 3.dp).deskHardShadow(3.dp)
                } else {
                    Modifier
                }
            ),
        color = when (colors.mode) {
            // Only the DESK mode gets the note-paper fill; every other theme uses its surface
            // tint.
            PelbeNixVisualTheme.DESK -> deskNote
            else -> colors.surfaceTint
        },
        shape = if (colors.isDesk) RectangleShape else InnerCardRadius,
        border = BorderStroke(
            width = if (colors.isDesk) deskLine else 1.dp,
            color = if (colors.isDesk) deskInk else colors.accent.copy(alpha = 0.20f)
        ),
        shadowElevation = 0.dp
    ) {
        Column(modifier = Modifier.padding(13.dp)) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyMedium,
                color = colors.primary,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = body,
                style = MaterialTheme.typography.bodySmall,
                color = colors.muted,
                lineHeight = MaterialTheme.typography.bodySmall.lineHeight
            )
            // The flag is persisted before local state flips. apply() writes asynchronously, while
            // setting visible to false triggers the early return on the next recomposition.
            OutlinedButton(
                onClick = {
                    prefs.edit().putBoolean(key, true).apply()
                    visible = false
                },
                modifier = Modifier.align(Alignment.End),
                colors = seasideTextButtonColors()
            ) {
                Text("OK")
            }
        }
    }
}

/**
 * Pair of quick-access actions. Each has weight 1f, so they split the row width equally after the
 * 10dp gap, whatever their label lengths.
 */
@Composable
fun QuickAccessButtonRow(
    leftLabel: String,
    leftAction: () -> Unit,
    rightLabel: String,
    rightAction: () -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        QuickAccessButton(leftLabel, Modifier.weight(1f), leftAction)
        QuickAccessButton(rightLabel, Modifier.weight(1f), rightAction)
    }
}

/**
 * Passes straight through to AppAction, so its look and behaviour come entirely from that
 * component.
 */
@Composable
fun QuickAccessButton(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    AppAction(
        text = label,
        onClick = onClick,
        modifier = modifier
    )
}

@Composable
fun ShortcutTile(
    label: String,
    shortcut: HomeShortcut?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val colors = LocalHubTheme.current
    // The when covers every HomeShortcut value plus null, so adding an enum value fails to compile
    // until it is given an icon here. CAMPUS and MOODLE share one symbol, and a null shortcut gets
    // the generic link icon.
    val icon = when (shortcut) {
        HomeShortcut.TIMETABLE -> UiSymbol.Grid
        HomeShortcut.CALENDAR,
        HomeShortcut.DAY,
        HomeShortcut.CANCEL -> UiSymbol.Calendar
        HomeShortcut.LIBRARY -> UiSymbol.Book
        HomeShortcut.TASKS -> UiSymbol.Tasks
        HomeShortcut.RECORD -> UiSymbol.Mic
        HomeShortcut.REPORT -> UiSymbol.Edit
        HomeShortcut.CAMPUS -> UiSymbol.University
        HomeShortcut.MOODLE -> UiSymbol.University
        HomeShortcut.GRADES -> UiSymbol.Check
        HomeShortcut.NOTES -> UiSymbol.Folder
        HomeShortcut.STUDENT_CARD -> UiSymbol.Shield
        HomeShortcut.BULLETINS -> UiSymbol.Note
        null -> UiSymbol.Link
    }
    // Only the RECORD shortcut uses the critical tone; every other shortcut, including null, is
    // INFO.
    val tone = if (shortcut == HomeShortcut.RECORD) ActionTone.CRITICAL else ActionTone.INFO
    val iconColor = when {
        // MIKAN overrides the INFO icon tint with its own accent; all other cases take the first
        // colour that actionColors returns for the tone.
        colors.mode == PelbeNixVisualTheme.MIKAN && tone == ActionTone.INFO -> colors.accent
        else -> actionColors(colors, tone).first
    }
    val isDesk = colors.isDesk
    Surface(
        modifier = modifier
            .clip(if (isDesk) RectangleShape else ButtonRadius)
            .clickable(role = Role.Button, onClick = onClick),
        color = if (isDesk) deskPaper else colors.surfaceTint.copy(alpha = 0.6f),
        shape = if (isDesk) RectangleShape else ButtonRadius,
        border = if (isDesk) BorderStroke(deskLine, deskInk) else null
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 12.dp)
                .heightIn(min = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppIcon(
                symbol = icon,
                modifier = Modifier.size(21.dp),
                tint = if (isDesk) deskInk else iconColor
            )
            // Labels wrap to at most two lines and then ellipsize, so long shortcut names cannot
            // stretch the tile indefinitely.
            Text(
                text = label,
                style = MaterialTheme.typography.bodyMedium,
                color = colors.primary,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
fun RecordingManageActions(
    onOpenSavedRecordings: () -> Unit,
    onOpenRecordingSettings: () -> Unit
) {
    // FlowRow moves the second chip onto a new line when the width is too narrow, keeping an 8dp
    // gap in both directions.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        RecordingManageChip("保存済み録音", onClick = onOpenSavedRecordings)
        RecordingManageChip("保存設定", onClick = onOpenRecordingSettings)
    }
}

@Composable
fun RecordingManageChip(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val colors = LocalHubTheme.current
    // Tone and icon are chosen from the label text itself: a label containing 保存済み gets the
    // positive colour and folder icon, and any other label gets the muted colour and settings
    // icon. Changing the label wording therefore changes the styling.
    val tone = if (label.contains("保存済み")) colors.semantic.positive else colors.muted
    Surface(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick),
        shape = if (colors.isDesk) pelbeNixShape(8) else ChipRadius,
        color = if (colors.isDesk) colors.surface else colors.surfaceTint,
        border = BorderStroke(
            width = if (colors.isDesk) deskLine else 1.dp,
            color = if (colors.isDesk) deskInk else tone.copy(alpha = 0.24f)
        ),
        shadowElevation = 0.dp
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppIcon(
                symbol = if (label.contains("保存済み")) UiSymbol.Folder else UiSymbol.Settings,
                modifier = Modifier.size(16.dp),
                tint = if (colors.isDesk) colors.primary else tone
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = colors.primary
            )
        }
    }
}

@Composable
fun EmptyMessage(title: String, body: String, accentColor: Color? = null) {
    val colors = LocalHubTheme.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.bodyMedium,
            color = accentColor ?: colors.primary,
            fontWeight = FontWeight.Medium
        )
        // A blank body, whether empty or only whitespace, emits no second Text, so the spacing
        // below the title does not appear either.
        if (body.isNotBlank()) {
            Text(
                text = body,
                style = MaterialTheme.typography.bodySmall,
                color = colors.muted
            )
        }
    }
}

@Composable
fun CourseFilterRow(title: String, count: Int, onClick: () -> Unit) {
    // Any count above zero counts as having items; zero or a negative count renders the muted,
    // empty styling.
    val hasItems = count > 0
    val colors = LocalHubTheme.current
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(
                if (colors.isDesk) {
                    Modifier
                } else {
                    // Rows with items get a slightly deeper shadow (4dp vs 2dp) so that filters
                    // with items stand out from empty ones.
                    Modifier.seasideShadow(
                        elevation = if (hasItems) 4.dp else 2.dp,
                        shape = InnerCardRadius
                    )
                }
            )
            .clickable(onClick = onClick),
        color = when {
            hasItems -> colors.surface
            colors.isDesk -> colors.surface
            else -> colors.surfaceTint
        },
        shape = if (colors.isDesk) RectangleShape else InnerCardRadius,
        border = BorderStroke(
            width = if (colors.isDesk) deskLine else 1.dp,
            color = when {
                colors.isDesk -> deskInk
                hasItems -> colors.semantic.positive.copy(alpha = 0.24f)
                else -> colors.border
            }
        ),
        shadowElevation = 0.dp
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the title take the leftover width and ellipsize on one line, so the
            // count badge on the right keeps its full size.
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
                color = if (hasItems) colors.primary else colors.muted,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.width(10.dp))
            Surface(
                shape = if (colors.isDesk) RectangleShape else pelbeNixShape(999),
                color = when {
                    // Badge fill example: with count 3 outside desk, the badge uses positiveSoft
                    // with a 20% positive border and shows "3件" in positive; with count 0, it uses
                    // surface, the plain border and muted text.
                    colors.isDesk && hasItems -> deskNote
                    colors.isDesk -> colors.surfaceTint
                    hasItems -> colors.semantic.positiveSoft
                    else -> colors.surface
                },
                border = if (colors.isDesk) {
                    BorderStroke(deskLine, deskInk)
                } else if (hasItems) {
                    BorderStroke(1.dp, colors.semantic.positive.copy(alpha = 0.20f))
                } else {
                    BorderStroke(1.dp, colors.border)
                }
            ) {
                Text(
                    text = "${count}件",
                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (hasItems) colors.semantic.positive else colors.muted,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

@Composable
fun ServiceRow(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    showDivider: Boolean = true
) {
    val colors = LocalHubTheme.current
    // Tappable list row with an optional bottom rule. Clipping comes before clickable and the
    // padding is applied after it, so the ripple and the tap area cover the padding too.
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(if (colors.isDesk) 0.dp else 10.dp))
                .heightIn(min = 56.dp)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(start = 2.dp, top = 10.dp, end = 2.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleSmall,
                    color = colors.primary
                )
                // A blank subtitle is skipped entirely, which leaves the title vertically centred
                // against the chevron.
                if (subtitle.isNotBlank()) {
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.muted
                    )
                }
            }
            AppIcon(
                symbol = UiSymbol.ChevronRight,
                modifier = Modifier.size(15.dp),
                tint = colors.muted.copy(alpha = 0.7f)
            )
        }
        // Setting showDivider to false drops the rule, which lets a list omit the line under its
        // final row.
        if (showDivider) {
            HorizontalDivider(
                thickness = if (colors.isDesk) 1.dp else 0.5.dp,
                color = if (colors.isDesk) deskInk else colors.primary.copy(alpha = 0.08f)
            )
        }
    }
}

@Composable
fun MetaRow(label: String, value: String) {
    val colors = LocalHubTheme.current
    // SpaceBetween pushes the label to the left edge and the value to the right; both are
    // top-aligned, so multi-line values stay level with their label.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = colors.muted)
        Text(value, style = MaterialTheme.typography.bodySmall, color = colors.primary, fontWeight = FontWeight.Medium)
    }
    // The Spacer is emitted as a sibling after the Row, not inside it, so the 6dp gap only
    // separates rows when the caller stacks MetaRows in a Column.
    Spacer(modifier = Modifier.height(6.dp))
}
