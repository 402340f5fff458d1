/*
 * Shows a settings panel with two tabs, one for picking the app's text size and one for picking
 * its font face, and saves each choice on the IO dispatcher. Which option shows as selected comes
 * from the current font and size, not from the tap itself, so a choice shows only once those
 * values change. The flags isSaving and hasError are shared by both tabs: a save in progress
 * disables every option, and a failed save shows an error banner until the next attempt. In the
 * desk theme the font tab shows BIZ_UD as selected and cannot be changed.
 */
package com.example.wakayamaportal.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.hub.AppSegmentedControl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PelbeNixFontSettings(modifier: Modifier = Modifier) {
    // Captured during composition so the save calls inside the launched coroutines can use it
    // after the tap.
    val context = LocalContext.current
    val font = rememberPelbeNixFont()
    val size = rememberPelbeNixTextSize()
    val tokens = LocalPelbeNixTheme.current
    // The desk theme always uses BIZ UD, so the font picker is shown but disabled there.
    val desk = tokens.isDesk
    // Saves run in this composition-bound scope, so a save still in flight is cancelled if the
    // panel leaves the composition.
    val scope = rememberCoroutineScope()
    // Index 0 is the size tab and 1 the font tab, matching the order of tabLabels;
    // rememberSaveable keeps the chosen tab across configuration changes.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // Plain remember, not saveable, so both flags reset to false if the panel is recreated.
    var isSaving by remember { mutableStateOf(false) }
    var hasError by remember { mutableStateOf(false) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The order of these labels defines the index that the selectedTab checks below test
        // against.
        val tabLabels = listOf("文字サイズ", "フォント")
        AppSegmentedControl(
            labels = tabLabels,
            selectedIndex = selectedTab,
            onSelected = { selectedTab = it },
            modifier = Modifier.fillMaxWidth().testTag("font-settings-tabs"),
        )

        // Caption for the active tab.
        val helper = if (selectedTab == 0) {
            "文字と一緒に、枠やボタンも同じ大きさで拡大・縮小します。"
        } else if (desk) {
            "つくえテーマでは BIZ UD ゴシックを使います。ほかのテーマに切り替えると、ここで選んだ書体に戻ります。"
        } else {
            "見本を比べて選べます。変更はすぐに反映されます。"
        }
        // Uses the desk ink colour in the desk theme and onSurfaceVariant otherwise; the footnote
        // at the end follows the same rule.
        Text(
            text = helper,
            color = if (desk) deskInk else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        // A fixed account row with no click handling and no state; it shows the same way on both
        // tabs.
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = if (desk) deskPaper else MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.Face,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
                Text("アカウント", style = MaterialTheme.typography.labelLarge)
            }
        }

        if (selectedTab == 0) {
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectableGroup(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Entries appear in declaration order, and the single selected row is the one
                    // equal to the current size.
                    PelbeNixTextSize.entries.forEach { option ->
                        val selected = option == size
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .testTag("font-size-option-${option.id}")
                                .selectable(
                                    selected = selected,
                                    enabled = !isSaving,
                                    role = Role.RadioButton,
                                    onClick = {
                                        if (!selected) {
                                            // isSaving is set before launching so that on the next
                                            // recomposition every option is disabled and a second
                                            // tap cannot start a parallel save; hasError is
                                            // cleared so an old banner hides during the retry.
                                            isSaving = true
                                            hasError = false
                                            scope.launch {
                                                // runCatching with getOrDefault(false) maps a thrown
                                                // exception and a false return to the same result;
                                                // for example, if the save throws, saved is false
                                                // and hasError becomes true.
                                                val saved = withContext(Dispatchers.IO) {
                                                    runCatching {
                                                        savePelbeNixTextSize(context, option)
                                                    }.getOrDefault(false)
                                                }
                                                // Runs after withContext returns, back in the
                                                // scope's context, so the state writes happen off
                                                // the IO thread.
                                                hasError = !saved
                                                isSaving = false
                                            }
                                        }
                                    },
                                )
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null so the tap is handled by the row's selectable
                            // modifier, which makes the whole 48 dp row the touch target; enabled
                            // mirrors the row.
                            RadioButton(
                                selected = selected,
                                onClick = null,
                                enabled = !isSaving,
                            )
                            // weight(1f) lets the label take the width left over after the radio
                            // button.
                            Text(
                                text = option.label,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyLarge,
                                color = if (selected) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.onSurface
                                },
                            )
                        }
                    }
                }
            }
        } else {
            // The font tab lists one card per face, each with a preview line set in that face.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                PelbeNixFont.entries.forEach { option ->
                    val selected = if (desk) option == PelbeNixFont.BIZ_UD else font == option
                    // Keyed on option, so each face's typography is built once and reused across
                    // recompositions.
                    val previewTypography = remember(option) { pelbeNixTypography(option) }
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("font-option-${option.id}")
                            .selectable(
                                selected = selected,
                                enabled = !isSaving && !desk,
                                role = Role.RadioButton,
                                onClick = {
                                    if (!selected) {
                                        // Same save flow as the size options: block further taps,
                                        // clear the banner, save on IO, then record failure and
                                        // unblock.
                                        isSaving = true
                                        hasError = false
                                        scope.launch {
                                            val saved = withContext(Dispatchers.IO) {
                                                runCatching {
                                                    // Any exception here becomes false through
                                                    // getOrDefault, just as in the size save.
                                                    savePelbeNixFont(context, option)
                                                }.getOrDefault(false)
                                            }
                                            hasError = !saved
                                            isSaving = false
                                        }
                                    }
                                },
                            ),
                        shape = MaterialTheme.shapes.medium,
                        // In the desk theme the selected card uses the note colour.
                        color = if (desk && selected) deskNote else MaterialTheme.colorScheme.surface,
                        border = if (desk && selected) {
                            // Border widths by case: a selected card in the desk theme gets 2.5 dp
                            // ink, an unselected one in the desk theme gets deskLine in ink, a
                            // selected card outside the desk theme gets 1.5 dp in primary.
                            BorderStroke(2.5.dp, deskInk)
                        } else if (desk) {
                            BorderStroke(deskLine, deskInk)
                        } else if (selected) {
                            BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary)
                        } else {
                            // Unselected cards outside the desk theme are drawn with no border.
                            null
                        },
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Disabled while saving or in the desk theme, the same condition as
                            // the card's selectable.
                            RadioButton(
                                selected = selected,
                                onClick = null,
                                enabled = !isSaving && !desk,
                            )
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    text = option.label,
                                    style = MaterialTheme.typography.titleMedium,
                                    // Unselected faces are muted while the desk theme fixes the font.
                                    color = if (desk && !selected) {
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    } else {
                                        MaterialTheme.colorScheme.onSurface
                                    },
                                )
                                // Only this sample line uses previewTypography, so each card
                                // previews its own face while the label above uses the current
                                // theme typography.
                                Text(
                                    text = "今日の予定 09:10",
                                    style = previewTypography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        }

        // The banner stays visible across tab switches until the next save attempt clears
        // hasError.
        if (hasError) {
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                Text(
                    text = "設定を保存できませんでした。端末の空き容量を確認して、もう一度お試しください。",
                    modifier = Modifier.padding(12.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // A footnote shown on both tabs, saying the settings do not change university or Moodle
        // pages or the device-wide settings.
        Text(
            text = "大学やMoodleのページ内、端末全体の設定は変更しません。",
            color = if (desk) deskInk else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
