/*
 * Receives callbacks from the campus map page's JavaScript and turns them into Compose state
 * changes. Each callback parses any JSON payload on the calling thread, then posts its state
 * writes to the WebView. onMapReady marks the map usable and records location permission. When
 * permission is granted, it pushes the current GPS position. It then runs the initial search query
 * if one was given. The building, station-route, bus and GPS callbacks each replace one state
 * value, and the first two may also collapse the sheet.
 */
package com.example.wakayamaportal.campusmap

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

// JavaScript callbacks arrive off the main thread, so state updates are posted to the WebView.
class CampusMapJsBridge internal constructor(
    private val webView: WebView,
    private val context: Context,
    private val initialQuery: String,
    private val mapReady: MutableState<Boolean>,
    private val locationGranted: MutableState<Boolean>,
    private val gpsContext: Context,
    private val webViewRef: MutableState<WebView?>,
    private val stationComparison: MutableState<StationWalkComparisonUi?>,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val searchText: MutableState<String>,
    private val searchFocused: MutableState<Boolean>,
    private val sheetExpanded: MutableState<Boolean>,
    private val selectedDetail: MutableState<SelectedCampusBuildingUi?>,
    private val busLiveVisible: MutableState<Boolean>,
    private val selectedBusTripId: MutableState<String?>,
    private val busPicked: MutableState<Boolean>,
    private val gpsStatus: MutableState<GpsStatusUi?>,
) {
    @JavascriptInterface
    fun onMapReady() {
        webView.post {
            mapReady.value = true
            val granted =
                hasLocationPermission(context).also {
                    locationGranted.value = it
                }
            if (granted) {
                pushCurrentGpsLocation(
                    gpsContext,
                    webViewRef,
                    stationComparison,
                    false,
                    true,
                )
            }
            // A blank initial query skips the search entirely.
            if (initialQuery.isNotBlank()) {
                runSearch(
                    focusManager = focusManager,
                    keyboard = keyboard,
                    searchText = searchText,
                    searchFocused = searchFocused,
                    sheetExpanded = sheetExpanded,
                    webViewRef = webViewRef,
                    query = initialQuery,
                )
            }
        }
    }

    @JavascriptInterface
    fun onBuildingSelected(rawJson: String) {
        val detail = parseSelectedBuildingJson(rawJson)
        webView.post {
            selectedDetail.value = detail
            // When parsing yields null, the selection clears and the sheet collapses.
            if (detail == null) {
                sheetExpanded.value = false
            }
        }
    }

    @JavascriptInterface
    fun onStationRoutesUpdated(rawJson: String) {
        val comparison = parseStationWalkJson(rawJson)
        webView.post {
            stationComparison.value = comparison
            // A non-null comparison collapses the sheet, while a null one clears the comparison
            // without touching the sheet.
            if (comparison != null) {
                sheetExpanded.value = false
            }
        }
    }

    @JavascriptInterface
    fun onBusSelected(tripId: String) {
        webView.post {
            // Bus taps are ignored while the live bus layer is hidden.
            if (busLiveVisible.value) {
                selectedBusTripId.value = tripId
                busPicked.value = true
            }
        }
    }

    @JavascriptInterface
    fun onGpsUpdated(rawJson: String) {
        val status = parseGpsStatusJson(rawJson)
        webView.post { gpsStatus.value = status }
    }
}
