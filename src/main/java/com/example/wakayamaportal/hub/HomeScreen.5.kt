package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.storage.PhonePreferences
import com.example.wakayamaportal.storage.SavedWeatherPlace

private fun onWeatherModeSelected(
    scope: ColumnScope,
    modeState: MutableState<WeatherLocationMode>,
    preferences: PhonePreferences,
    errorState: MutableState<String?>,
    mode: WeatherLocationMode
) {
    // Reselecting the current mode writes nothing.
    if (weatherModeOf(modeState) != mode) {
        // Persists before updating state, so the screen only shows a mode that was saved; a failed
        // save leaves the mode unchanged and shows only the error.
        runCatching { preferences.saveWeatherMode(mode.name) }
            .onSuccess { setWeatherMode(modeState, mode) }
            .onFailure { setErrorMessage(errorState, it.message) }
    }
}

private fun onPlaceSaved(
    preferences: PhonePreferences,
    state: MutableState<SavedWeatherPlace?>,
    state1: MutableState<Boolean>,
    state2: MutableState<WeatherLocationMode>,
    state3: MutableState<String?>,
    place: SavedWeatherPlace?
) {
    // The previous saved place goes along with the new one; a null place clears it. On failure
    // only the error message changes.
    runCatching { preferences.savePlace(savedPlaceOf(state), place) }
        .onSuccess {
            setSavedPlace(state, place)
            setSaving(state1, false)
            // Clearing the saved place falls back to the campus location.
            setWeatherMode(state2, if (place == null) WeatherLocationMode.CAMPUS else WeatherLocationMode.SAVED)
            // A successful save clears any earlier error.
            setErrorMessage(state3, null)
        }
        .onFailure { setErrorMessage(state3, it.message) }
}

private fun onDetailsSubmitted(
    function: (String, String, String, Long?, String, List<String>, String) -> Unit,
    task: HubTask,
    state: MutableState<HubTask?>,
    title: String,
    course: String,
    l: Long?,
    url: String,
    images: List<String>,
    body: String
) {
    // The callback runs before the details dialog closes, keyed by the task's key.
    function(task.key, title, course, l, url, images, body)
    setOpenTask(state, null)
}

private fun onTaskChosen(
    function: (String) -> Unit,
    task: HubTask,
    state: MutableState<HubTask?>
) {
    // The pending task is cleared only after the callback returns.
    function(task.key)
    setPendingTask(state, null)
}

@Composable
private fun HomeHeaderIcon(symbol: UiSymbol, label: String, onClick: () -> Unit) {
    val colors = LocalHubTheme.current
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(48.dp).semantics { contentDescription = label }
    ) {
        AppIcon(symbol, Modifier.size(22.dp), colors.primary)
    }
}

private fun setTabIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setSelectedIndex(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}

private fun setHoverIndex(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}

private fun setPendingTask(state: MutableState<HubTask?>, task: HubTask?) {
    state.value = task
}

private fun setOpenTask(state: MutableState<HubTask?>, task: HubTask?) {
    state.value = task
}

private fun setErrorMessage(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setSavedPlace(state: MutableState<SavedWeatherPlace?>, place: SavedWeatherPlace?) {
    state.value = place
}

private fun setSnapshot(state: MutableState<WeatherSnapshot?>, snapshot: WeatherSnapshot?) {
    state.value = snapshot
}

private fun setFilter(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setPage(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setWeatherMode(state: MutableState<WeatherLocationMode>, mode: WeatherLocationMode) {
    state.value = mode
}

internal fun setSearchText(state: MutableState<String>, s: String) {
    state.value = s
}
