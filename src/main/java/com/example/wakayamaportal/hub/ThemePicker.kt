/*
 * Lets the user pick an app theme and lets a custom-theme preview override the saved theme across
 * a subtree. PreviewableHubTheme wraps content in the active colours: a preview state's colours if
 * it has any, else the saved theme. ThemePicker shows three primary cards inline and a row that
 * opens a bottom sheet. The sheet lists three more themes and a custom entry; the custom entry
 * swaps the sheet for CustomThemeEditor. Every choice surface draws a ThemeSwatch, which paints a
 * miniature card in that theme's own colours, and hands the chosen id to the caller's
 * onThemeSelected.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.ModalBottomSheet
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.PelbeNixMaterialTheme
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.loadCustomThemeConfig
import com.example.wakayamaportal.ui.theme.resolveCustomTheme
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop
import com.example.wakayamaportal.ui.theme.pelbeNixMaterialColors
import com.example.wakayamaportal.ui.theme.pelbeNixThemeById

/**
 * The default is null, so any reader outside PreviewableHubTheme gets no preview state and must
 * handle the null.
 */
val LocalCustomThemePreview = staticCompositionLocalOf<CustomThemePreviewState?> { null }

@Composable
fun PreviewableHubTheme(
    savedTheme: PelbeNixThemeColors,
    content: @Composable (PelbeNixThemeColors) -> Unit,
) {
    // remember has no key, so one state object lives for as long as this call stays in the
    // composition, even when savedTheme changes. The provided value therefore stays the same
    // instance across recompositions.
    val preview = remember { CustomThemePreviewState() }
    // A non-null preview colour set wins over the saved theme. Once colors is null again, the
    // saved theme shows.
    val activeTheme = preview.colors ?: savedTheme
    // The provider wraps the theme, so anything inside content, including a nested editor, can
    // reach the same preview state.
    CompositionLocalProvider(LocalCustomThemePreview provides preview) {
        PelbeNixMaterialTheme(theme = activeTheme) {
            // The resolved theme is passed in as well as applied, so callers can read raw palette
            // fields that the Material theme does not carry.
            content(activeTheme)
        }
    }
}

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun ThemePicker(
    selectedId: String,
    onThemeSelected: (String) -> Unit,
) {
    val context = LocalContext.current
    // rememberSaveable keeps the open or closed state of the sheet and the editor across
    // configuration changes. Plain remember would close them on rotation.
    var showThemeSheet by rememberSaveable { mutableStateOf(false) }
    var showCustomEditor by rememberSaveable { mutableStateOf(false) }
    // The ids shown inline here are kept apart from the sheet ids below. That keeps the
    // "theme-choice-<id>" test tags unique on screen.
    val primaryThemes = listOf(
        pelbeNixThemeById("desk"),
        pelbeNixThemeById("seaside"),
        pelbeNixThemeById("mikan"),
    )
    val auxiliaryThemes = listOf("slate", "sakura", "castle").map { pelbeNixThemeById(it) }
    // The stored custom config is read and resolved on every composition of ThemePicker. The
    // custom row therefore shows whatever was stored when this last composed.
    val customTheme = resolveCustomTheme(loadCustomThemeConfig(context))
    // This picks the name for the "in use" line under the more-themes row. For example, selectedId
    // "sakura" yields that theme's name. A primary id such as "desk" matches no sheet theme and
    // yields null, so no extra line appears.
    val selectedSupportingTheme = if (selectedId == "custom") {
        customTheme.name
    } else {
        auxiliaryThemes.firstOrNull { it.id == selectedId }?.name
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("外観", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .selectableGroup(),
        ) {
            // Each card gets weight 1f, so the three cards split the row width equally whatever
            // their text length.
            primaryThemes.forEach { theme ->
                PrimaryThemeCard(
                    colors = theme,
                    selected = theme.id == selectedId,
                    onClick = { onThemeSelected(theme.id) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("theme-more")
                .clickable(role = Role.Button, onClick = { showThemeSheet = true }),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    Text("ほかのテーマ", style = MaterialTheme.typography.titleSmall)
                    // This line only appears when the active theme sits inside the sheet. That way
                    // the collapsed row still tells the user which hidden theme is in use.
                    selectedSupportingTheme?.let {
                        Text(
                            text = "$it を使用中",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                AppIcon(
                    UiSymbol.ChevronRight,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    if (showThemeSheet) {
        // skipPartiallyExpanded makes the sheet open straight to its full height rather than
        // stopping halfway.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { showThemeSheet = false },
            sheetState = sheetState,
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.85f),
            ) {
                Text(
                    "ほかのテーマ",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                )
                // weight(1f, fill = false) lets the list take only the space it needs but shrink
                // and scroll once the 85% cap is reached. This keeps the close button below it
                // always visible.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp)
                        .selectableGroup(),
                ) {
                    // Choosing a sheet theme reports the id first and then closes the sheet in the
                    // same click.
                    auxiliaryThemes.forEach { theme ->
                        ThemeChoiceRow(
                            colors = theme,
                            selected = theme.id == selectedId,
                            onClick = {
                                onThemeSelected(theme.id)
                                showThemeSheet = false
                            },
                        )
                    }
                    // This row never calls onThemeSelected. It only closes the sheet and opens the
                    // editor, so any change to the custom theme happens inside CustomThemeEditor.
                    ThemeChoiceRow(
                        colors = customTheme,
                        selected = selectedId == "custom",
                        onClick = {
                            showThemeSheet = false
                            showCustomEditor = true
                        },
                        supportingText = "色を編集",
                        faceButton = true,
                    )
                }
                TextButton(
                    onClick = { showThemeSheet = false },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .padding(horizontal = 16.dp)
                        .testTag("theme-picker-close"),
                ) { Text("閉じる") }
            }
        }
    }

    // The editor receives a freshly loaded config each time this branch composes. Both dismiss and
    // apply just hide it.
    if (showCustomEditor) {
        CustomThemeEditor(
            initialConfig = loadCustomThemeConfig(context),
            onDismiss = { showCustomEditor = false },
            onApplied = { showCustomEditor = false },
        )
    }
}

@Composable
private fun PrimaryThemeCard(
    colors: PelbeNixThemeColors,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A selected card gets a 2.5dp primary-coloured border instead of a 1dp outline. Together with
    // the check icon, this marks the choice without relying on colour alone.
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            width = if (selected) 2.5.dp else 1.dp,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
        ),
        modifier = modifier
            .testTag("theme-choice-${colors.id}")
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(10.dp)) {
            ThemeSwatch(colors, modifier = Modifier.fillMaxWidth().height(48.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 24.dp),
            ) {
                // Names are held to one line with an ellipsis. Each card is only a third of the
                // row wide, and this keeps the three cards the same height.
                Text(
                    colors.name,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (selected) {
                    AppIcon(
                        symbol = UiSymbol.Check,
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun ThemeChoiceRow(
    colors: PelbeNixThemeColors,
    selected: Boolean,
    onClick: () -> Unit,
    supportingText: String? = null,
    faceButton: Boolean = false,
) {
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            width = if (selected) 2.5.dp else 1.dp,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
        ),
        modifier = Modifier
            .fillMaxWidth()
            .testTag("theme-choice-${colors.id}")
            .selectable(
                selected = selected,
                onClick = onClick,
                role = if (faceButton) Role.Button else Role.RadioButton,
            ),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .heightIn(min = 80.dp)
                .padding(12.dp),
        ) {
            ThemeSwatch(colors, modifier = Modifier.width(64.dp).height(48.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.weight(1f)) {
                Text(colors.name, style = MaterialTheme.typography.titleSmall)
                supportingText?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // faceButton is checked before selected, so a selected custom row still shows the edit
            // icon. Only its primary tint shows that it is active.
            AppIcon(
                symbol = when {
                    faceButton -> UiSymbol.Edit
                    selected -> UiSymbol.Check
                    else -> UiSymbol.ChevronRight
                },
                tint = if (selected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

@Composable
fun ThemeSwatch(
    palette: PelbeNixThemeColors,
    modifier: Modifier = Modifier,
) {
    // Colours come from the palette passed in, not from MaterialTheme. Each swatch therefore shows
    // its own theme's colours, whatever theme is active around it.
    val colorScheme = pelbeNixMaterialColors(palette)
    val shape = if (palette.isDesk) RectangleShape else RoundedCornerShape(8.dp)
    // clip comes before the backdrop modifier, so what the backdrop and the canvas draw is cut to
    // the chosen shape.
    Canvas(
        modifier = modifier
            .clip(shape)
            .pelbeNixBackdrop(palette),
    ) {
        if (palette.isDesk) {
            // All positions scale with the canvas size, so the same sketch fits both the
            // full-width card swatch and the 64×48dp row swatch. At 64×48dp the frame starts at
            // about (5.8, 7.7)dp and is about 49.9×30.7dp.
            val frame = Offset(size.width * 0.09f, size.height * 0.16f)
            val frameSize = Size(size.width * 0.78f, size.height * 0.64f)
            // Draw order matters here. The offset shadow goes first, so the surface fill covers
            // all but a 2dp strip at the bottom right. The stroke goes last, so the fill does not
            // hide the outline.
            drawRect(colorScheme.onSurface, frame + Offset(2.dp.toPx(), 2.dp.toPx()), frameSize)
            drawRect(colorScheme.surface, frame, frameSize)
            drawRect(colorScheme.onSurface, frame, frameSize, style = Stroke(1.2.dp.toPx()))
            // These three shapes are a heading bar, a shorter secondary line and a
            // primary-coloured block, all inside the frame.
            drawRect(
                colorScheme.onSurface,
                Offset(size.width * 0.17f, size.height * 0.32f),
                Size(size.width * 0.40f, 2.5.dp.toPx()),
            )
            drawRect(
                colorScheme.onSurfaceVariant,
                Offset(size.width * 0.17f, size.height * 0.50f),
                Size(size.width * 0.28f, 2.dp.toPx()),
            )
            drawRect(
                colorScheme.primary,
                Offset(size.width * 0.64f, size.height * 0.30f),
                Size(size.width * 0.16f, size.height * 0.32f),
            )
        } else {
            // The non-desk sketch uses rounded corners and no shadow or outline, which matches the
            // rounded clip chosen above.
            val card = CornerRadius(8.dp.toPx())
            val frame = Offset(size.width * 0.08f, size.height * 0.19f)
            val frameSize = Size(size.width * 0.84f, size.height * 0.64f)
            drawRoundRect(colorScheme.surface, frame, frameSize, card)
            drawRoundRect(
                colorScheme.onSurface,
                Offset(size.width * 0.16f, size.height * 0.32f),
                Size(size.width * 0.43f, 3.dp.toPx()),
                CornerRadius(2.dp.toPx()),
            )
            // The secondary line is drawn at 70% alpha, so it reads as fainter than the heading
            // bar.
            drawRoundRect(
                colorScheme.onSurfaceVariant.copy(alpha = 0.70f),
                Offset(size.width * 0.16f, size.height * 0.49f),
                Size(size.width * 0.31f, 2.dp.toPx()),
                CornerRadius(2.dp.toPx()),
            )
            drawRoundRect(
                colorScheme.primary,
                Offset(size.width * 0.65f, size.height * 0.32f),
                Size(size.width * 0.18f, size.height * 0.30f),
                CornerRadius(4.dp.toPx()),
            )
            // For dark palettes, a thin onPrimary line is drawn across the primary block. At 64dp
            // width it starts at about 44.2dp and runs about 6.4dp long.
            if (palette.isDark) {
                drawRoundRect(
                    colorScheme.onPrimary,
                    Offset(size.width * 0.69f, size.height * 0.45f),
                    Size(size.width * 0.10f, 1.5.dp.toPx()),
                    CornerRadius(1.dp.toPx()),
                )
            }
        }
    }
}
