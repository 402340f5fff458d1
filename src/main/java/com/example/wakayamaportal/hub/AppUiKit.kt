/*
 * Every control here is stateless: it shows only what its parameters say and reports taps through
 * callbacks, leaving the callers to own the values. Each composable reads LocalPelbeNixTheme at
 * the point of drawing and branches on isDesk for shape, fill and border. AppAction resolves its
 * colours through actionColors and draws its symbol with AppIcon, which chooses between a desk
 * pixel grid and the Material vector from appActionImageVector. The aliases pass through values
 * declared elsewhere unchanged. copyTextToClipboard is plain Android code and needs a Context
 * rather than composition.
 */
package com.example.wakayamaportal.hub

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.DeskInk
import com.example.wakayamaportal.ui.theme.DeskLine
import com.example.wakayamaportal.ui.theme.DeskPaper
import com.example.wakayamaportal.ui.theme.LocalPelbeNixTheme
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.semantic

// The app's shared controls: an action button, an icon for each UiSymbol, a segmented control, a
// search field and clipboard copy. They read the current PelbeNix theme; desk themes get square
// corners, the ink line and the pixel stencils of DeskPixelIcons.kt.

// The lower-case names the screens use for values of HubTheme.kt, TaskModels.kt and
// DeskPixelIcons.kt.
val localHubTheme: ProvidableCompositionLocal<PelbeNixThemeColors> get() = LocalHubTheme
val innerCardRadius get() = InnerCardRadius
val dueFirstSort: Comparator<HubTask> get() = DueFirstSort
internal val deskSymbolGrids: Map<UiSymbol, List<String>> get() = DeskSymbolGrids

/**
 * Foreground and soft background of a tone: the semantic colour pairs of the theme, or ink on the
 * tint for the default tone.
 */
internal fun actionColors(colors: PelbeNixThemeColors, tone: ActionTone): Pair<Color, Color> = when (tone) {
    // The when has no else branch, so adding an ActionTone value stops compilation until it gets a
    // colour pair here.
    ActionTone.DEFAULT -> colors.primary to colors.surfaceTint
    ActionTone.INFO -> colors.semantic.info to colors.semantic.infoSoft
    ActionTone.CAUTION -> colors.semantic.caution to colors.semantic.cautionSoft
    ActionTone.POSITIVE -> colors.semantic.positive to colors.semantic.positiveSoft
    ActionTone.CRITICAL -> colors.semantic.critical to colors.semantic.criticalSoft
}

/** The Material icon drawn for a symbol outside desk themes. */
fun appActionImageVector(symbol: UiSymbol): ImageVector = when (symbol) {
    // Also exhaustive with no else branch: every UiSymbol must have a case here, even one that
    // always draws from a desk grid.
    UiSymbol.Home -> Icons.Outlined.Home
    UiSymbol.Tasks -> Icons.Outlined.Checklist
    UiSymbol.Book -> Icons.AutoMirrored.Outlined.MenuBook
    UiSymbol.Note -> Icons.Outlined.Description
    UiSymbol.More -> Icons.Outlined.MoreHoriz
    UiSymbol.Plus -> Icons.Outlined.Add
    UiSymbol.Search -> Icons.Outlined.Search
    // The AutoMirrored arrows and book flip horizontally under right-to-left layout direction,
    // while the others keep their orientation.
    UiSymbol.ChevronRight -> Icons.AutoMirrored.Outlined.KeyboardArrowRight
    UiSymbol.Back -> Icons.AutoMirrored.Outlined.ArrowBack
    UiSymbol.Calendar -> Icons.Outlined.CalendarMonth
    UiSymbol.Clock -> Icons.Outlined.Schedule
    UiSymbol.Mic -> Icons.Outlined.Mic
    UiSymbol.Folder -> Icons.Outlined.Folder
    UiSymbol.Edit -> Icons.Outlined.Edit
    UiSymbol.Settings -> Icons.Outlined.Settings
    UiSymbol.Refresh -> Icons.Outlined.Refresh
    UiSymbol.Cloud -> Icons.Outlined.Cloud
    UiSymbol.Sun -> Icons.Outlined.WbSunny
    UiSymbol.Close -> Icons.Outlined.Close
    UiSymbol.Check -> Icons.Outlined.Check
    UiSymbol.Grid -> Icons.Outlined.GridView
    UiSymbol.University -> Icons.Outlined.School
    UiSymbol.Shield -> Icons.Outlined.Shield
    UiSymbol.ArrowUp -> Icons.Outlined.KeyboardArrowUp
    UiSymbol.ArrowDown -> Icons.Outlined.KeyboardArrowDown
    UiSymbol.Play -> Icons.Outlined.PlayArrow
    UiSymbol.Pause -> Icons.Outlined.Pause
    UiSymbol.Stop -> Icons.Outlined.Stop
    UiSymbol.Trash -> Icons.Outlined.Delete
    UiSymbol.Filter -> Icons.Outlined.FilterList
    UiSymbol.Star -> Icons.Outlined.Star
    UiSymbol.Link -> Icons.Outlined.Link
}

/**
 * A symbol in the tint: the 12x12 pixel stencil on desk themes, the Material icon elsewhere. 24dp
 * unless the modifier sizes it. Decorative: the control around it carries the label.
 */
@Composable
fun AppIcon(
    symbol: UiSymbol,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // The grid is looked up before the theme check, so a symbol without a grid falls back to the
    // Material icon even on desk themes.
    val rows = DeskSymbolGrids[symbol]
    if (LocalPelbeNixTheme.current.isDesk && rows != null) {
        // The caller's modifier comes before the 24dp size, and the first size constraint in a
        // chain wins. That is why AppAction's 18dp stencil stays at 18dp and a bare modifier gets
        // 24dp.
        Canvas(modifier.then(Modifier.size(24.dp))) { drawDeskGrid(rows, tint) }
    } else {
        // A null contentDescription leaves the icon out of accessibility, so the surrounding
        // control must supply the label.
        Icon(appActionImageVector(symbol), contentDescription = null, modifier = modifier, tint = tint)
    }
}

/**
 * The app's button: a label with an optional leading symbol. `primary` fills it with the action
 * colour; a tone colours it with that semantic pair; `compact` lowers it for inline rows.
 */
@Composable
internal fun AppAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    symbol: UiSymbol? = null,
    primary: Boolean = false,
    enabled: Boolean = true,
    tone: ActionTone = ActionTone.DEFAULT,
    compact: Boolean = false,
) {
    val colors = LocalPelbeNixTheme.current
    val desk = colors.isDesk
    val (toneColor, toneSoft) = actionColors(colors, tone)
    // The fill is chosen in priority order: primary, then a non-default tone, then desk paper,
    // then the theme surface. For example, primary with tone CRITICAL still fills with
    // actionSurface, and the tone pair is ignored.
    val container = when {
        primary -> colors.actionSurface
        tone != ActionTone.DEFAULT -> toneSoft
        desk -> DeskPaper
        else -> colors.surface
    }
    // Content colour follows the same order but has no desk case, so desk buttons keep
    // colors.primary for text and icon.
    val content = when {
        primary -> colors.onActionSurface
        tone != ActionTone.DEFAULT -> toneColor
        else -> colors.primary
    }
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = if (compact) 36.dp else 48.dp),
        enabled = enabled,
        shape = if (desk) RectangleShape else ButtonRadius,
        color = if (enabled) container else container.copy(alpha = 0.5f),
        contentColor = if (enabled) content else content.copy(alpha = 0.45f),
        border = when {
            // Desk is checked first, so on desk themes even primary buttons get the ink line; off
            // desk, primary buttons have no border at all.
            desk -> BorderStroke(DeskLine, DeskInk)
            primary -> null
            else -> BorderStroke(1.dp, colors.border)
        },
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = if (compact) 10.dp else 14.dp,
                vertical = if (compact) 6.dp else 10.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (symbol != null) {
                // The symbol is drawn at 18dp with the row's current content colour.
                AppIcon(symbol, Modifier.size(18.dp), LocalContentColor.current)
            }
            // Long labels wrap to a second line, then end in an ellipsis, and stay centred with
            // the icon because of the row's centred arrangement.
            Text(
                text = text,
                style = if (compact) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * One row of equal segments; the one at selectedIndex is filled. Tapping a segment reports its
 * index.
 */
@Composable
fun AppSegmentedControl(
    labels: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalPelbeNixTheme.current
    val desk = colors.isDesk
    Surface(
        modifier = modifier,
        shape = if (desk) RectangleShape else ButtonRadius,
        color = if (desk) DeskPaper else colors.surfaceTint,
        border = if (desk) BorderStroke(DeskLine, DeskInk) else BorderStroke(1.dp, colors.border),
    ) {
        // selectableGroup together with Role.Tab on each segment lets accessibility services read
        // the row as one tab set.
        Row(Modifier.fillMaxWidth().padding(3.dp).selectableGroup(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            labels.forEachIndexed { index, label ->
                val selected = index == selectedIndex
                // onSelected fires on every tap, including a tap on the segment that is already
                // selected, so callers must ignore repeats themselves if needed.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 40.dp)
                        .selectable(selected = selected, role = Role.Tab, onClick = { onSelected(index) }),
                    contentAlignment = Alignment.Center,
                ) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = if (desk) RectangleShape else ButtonRadius,
                        color = if (selected) colors.actionSurface else Color.Transparent,
                        contentColor = if (selected) colors.onActionSurface else colors.primary,
                    ) {
                        Text(
                            text = label,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 9.dp),
                            style = MaterialTheme.typography.labelLarge,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/** A one-line search box with a search symbol and a clear button while it holds text. */
@Composable
fun AppSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    val colors = LocalPelbeNixTheme.current
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier,
        singleLine = true,
        placeholder = { Text(placeholder, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingIcon = { AppIcon(UiSymbol.Search, Modifier.size(20.dp), colors.muted) },
        trailingIcon = if (query.isEmpty()) null else {
            {
                IconButton(onClick = { onQueryChange("") }) {
                    // This uses the Material vector directly rather than AppIcon, so the clear
                    // button keeps its Material look on desk themes. It is also the one icon here
                    // that carries a description.
                    Icon(appActionImageVector(UiSymbol.Close), contentDescription = "検索語を消す", modifier = Modifier.size(18.dp), tint = colors.muted)
                }
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        shape = if (colors.isDesk) RectangleShape else ButtonRadius,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = if (colors.isDesk) DeskInk else colors.accent,
            unfocusedBorderColor = if (colors.isDesk) DeskInk else colors.border,
            focusedContainerColor = colors.surface,
            unfocusedContainerColor = colors.surface,
        ),
    )
}

/** Puts the text on the clipboard under the label and confirms with a short toast. */
fun copyTextToClipboard(context: Context, text: String, label: String) {
    // The label names the clip for the system clipboard, while the toast text stays the same
    // whatever the label is.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    Toast.makeText(context, "コピーしました", Toast.LENGTH_SHORT).show()
}
