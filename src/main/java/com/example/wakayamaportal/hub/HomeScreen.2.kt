package com.example.wakayamaportal.hub

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.wakayamaportal.storage.SavedWeatherPlace

// Read and write helpers for the Compose state values held by the home tab.
private inline fun readIntState(state: MutableIntState): Int = state.intValue

/**
 * Unlike the MutableIntState read above, this state holds a boxed Int that may be null, and null
 * is returned as is.
 */
private inline fun readBoxedIntState(state: MutableState<Int?>): Int? = state.value

private inline fun readHubTaskState(state: MutableState<HubTask?>): HubTask? = state.value

private inline fun readStringState(state: MutableState<String>): String = state.value

private inline fun readWeatherPlaceState(state: MutableState<SavedWeatherPlace?>): SavedWeatherPlace? = state.value

private inline fun readFlagState(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning a changed value marks the state as written, so composables that read this flag
 * recompose.
 */
private inline fun writeFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private inline fun readWeatherSnapshotState(state: MutableState<WeatherSnapshot?>): WeatherSnapshot? = state.value

private inline fun readLocationModeState(state: MutableState<WeatherLocationMode>): WeatherLocationMode = state.value
