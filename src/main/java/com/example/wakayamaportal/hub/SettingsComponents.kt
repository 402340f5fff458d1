/*
 * Three composables for settings screens read their colors from LocalHubTheme and show the
 * caller's state, keeping none of their own: an expand/collapse row that only reports taps, a
 * title-and-body section heading, and a status message with an optional progress bar. A separate
 * helper returns a fixed color that does not depend on any theme.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import com.example.wakayamaportal.ui.theme.semantic

/**
 * The caller owns `expanded` and must flip it in `onClick`; the row only turns that flag into the
 * arrow direction and the accessibility state text.
 */
@Composable
fun SettingsToggleRow(
    title: String,
    subtitle: String,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalHubTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                // The arrow icon is not announced, so screen readers learn the open or closed
                // state from this description.
                stateDescription = if (expanded) "開いています" else "閉じています"
            }
            .clickable(
                role = Role.Button,
                onClick = onClick,
            )
            .heightIn(min = 48.dp)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(title, color = colors.primary, style = MaterialTheme.typography.titleMedium)
            // An empty or whitespace-only subtitle is skipped, so no spacedBy gap is left under
            // the title.
            if (subtitle.isNotBlank()) {
                Text(subtitle, color = colors.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        AppIcon(
            if (expanded) UiSymbol.ArrowUp else UiSymbol.ArrowDown,
            modifier = Modifier.size(18.dp),
            tint = colors.muted,
        )
    }
}

@Composable
fun SettingsSectionIntro(title: String, body: String) {
    val colors = LocalHubTheme.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = colors.primary, style = MaterialTheme.typography.titleMedium)
        Text(body, color = colors.muted, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun SettingsProcessStatus(
    message: String,
    busy: Boolean = false,
    isError: Boolean = false,
) {
    val colors = LocalHubTheme.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // While busy, the indeterminate bar sits above the message and the message stays visible.
        if (busy) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = colors.semantic.info,
                trackColor = colors.semantic.infoSoft,
            )
        }
        Text(
            message,
            color = if (isError) colors.semantic.critical else colors.primary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * A new Color is built from the same packed ARGB literal on every call, with no theme lookup.
 */
fun skyBlueSoftColor(): Color = Color(0xFFE4F4FB)
