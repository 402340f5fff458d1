@file:JvmName("HomeScreenKt")

package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.storage.PhonePreferences
import com.example.wakayamaportal.storage.SavedWeatherPlace
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors

/**
 * All state is hoisted and owned by the caller; this function only writes to it. A refresh sets
 * the flag and also bumps the counter, so a second request still changes a value even if the flag
 * is already true. Both the close button and the card's panel callback always collapse the panel
 * (set it to false), whatever the card passes. Managing places only opens the place sheet.
 */
@Composable
fun ColumnScope.HomeTabSheetContent(
    colors: PelbeNixThemeColors,
    panelExpandedState: MutableState<Boolean>,
    locationModeState: MutableState<WeatherLocationMode>,
    preferences: PhonePreferences,
    snapshotState: MutableState<WeatherSnapshot>,
    loadingState: MutableState<Boolean>,
    statusState: MutableState<String>,
    pendingState: MutableState<Pair<Float, Float>?>,
    refreshRequestedState: MutableState<Boolean>,
    refreshCountState: MutableIntState,
    placeState: MutableState<SavedWeatherPlace?>,
    sheetVisibleState: MutableState<Boolean>
) {

    // The inner body uses weight(1f, fill = false), so it takes at most the height left under the
    // header and scrolls past that. It shrinks to its content when short, keeping the header
    // visible.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header row (title + 閉じる button)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title take all spare width, pushing the close button to the
            // row's end.
            Text(
                text = "天気",
                style = MaterialTheme.typography.headlineSmall,
                color = colors.primary,
                modifier = Modifier.weight(1f)
            )
            // heightIn keeps the close button's touch target at least 48dp tall.
            TextButton(
                onClick = {
                    panelExpandedState.value = false
                },
                modifier = Modifier.heightIn(min = 48.dp),
                content = {
                    Text(
                        text = "閉じる"
                    )
                }
            )
        }

        // Only the weather body scrolls; the header above stays fixed.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp)
        ) {
                    // Compact weather card
                    CompactWeatherCard(
                        snapshot = snapshotState.value,
                        isLoading = loadingState.value,
                        status = statusState.value,
                        isActiveLeaf = true,
                        locationMode = locationModeState.value,
                        onPanelExpandedChange = {
                            panelExpandedState.value = false
                        },
                        onLocationModeChange = { mode ->
                            onWeatherModeSelected(
                                this,
                                locationModeState,
                                preferences,
                                pendingState,
                                mode
                            )
                        },
                        onRefreshRequested = {
                            refreshRequestedState.value = true
                            refreshCountState.intValue = refreshCountState.intValue + 1
                        },
                        selectedPlaceLabel = placeState.value?.name,
                        onManagePlaces = { sheetVisibleState.value = true },
                        showDetailSheet = false
                    )
                }
    }
}
