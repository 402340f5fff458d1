package com.example.wakayamaportal.timetable

import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.example.wakayamaportal.storage.PhonePreferences
import com.example.wakayamaportal.ui.theme.LocalPelbeNixTheme

/**
 * Shows the quarter timetables in a pager. Per-subject colour overrides are provided to the screen
 * through LocalSubjectColors.
 */
@Composable
fun TimetableScreen(
    uiState: TimetableUiState,
    portalUrl: String,
    onBack: () -> Unit,
    onOpenSyllabus: (Subject) -> Unit,
    onScrapingStarted: () -> Unit,
    onQuarterPayload: (String) -> Unit,
    onScrapingFinished: (Int) -> Unit,
    onScraperDebug: (String) -> Unit,
    onSync: () -> Unit = {},
    onOpenUniversity: () -> Unit = {},
    onScrapingFailed: (TimetableSyncFailure) -> Unit = {},
) {
    val context = LocalContext.current
    val themeColors = resolveTimetableTheme(LocalPelbeNixTheme.current)
    val preferences = remember { PhonePreferences(context) }
    var errorState by remember { mutableStateOf<String?>(null) }
    // A failing colour load is reported through the error state and leaves no overrides.
    var colorsState by remember {
        // This runs only when the screen first enters composition. Later load failures come only
        // from saves.
        val result = runCatching { preferences.colors() }
        result.onFailure { errorState = it.message }
        mutableStateOf(result.getOrDefault(emptyMap()))
    }
    var selectedSubject by remember { mutableStateOf<Subject?>(null) }
    var showPicker by remember { mutableStateOf(false) }
    // The pager always gets at least one page, so an empty timetable still shows one page: 0
    // quarters gives 1 page, and 4 quarters give 4.
    val quarterCount = uiState.quarterTables.size.coerceAtLeast(1)
    val pagerState = rememberPagerState(pageCount = { quarterCount })
    val scope = rememberCoroutineScope()
    // Falls back to an empty first-quarter table while no quarters are loaded.
    val selectedTable = uiState.quarterTables.getOrElse(pagerState.currentPage) {
        QuarterTimetable(1)
    }

    CompositionLocalProvider(
        LocalTimetableTheme provides themeColors,
        LocalSubjectColors provides colorsState,
    ) {
        if (showPicker) {
            // The picker lists only the subjects of the quarter on the current page. A pick closes
            // the picker and opens that subject's details.
            SubjectColorPicker(
                quarter = selectedTable.quarter,
                subjects = selectedTable.subjects,
                colorOverrides = colorsState,
                onPick = {
                    selectedSubject = it
                    showPicker = false
                },
                onDismiss = { showPicker = false },
            )
        }
        selectedSubject?.let { subject ->
            SubjectDetails(
                subject = subject,
                selectedColor = colorsState[colorKey(subject)],
                errorMessage = errorState,
                onColorSelected = { color ->
                    runCatching {
                        // Both the subject's current colour, which may be null, and the new colour
                        // are passed to the save.
                        preferences.saveColor(colorKey(subject), colorsState[colorKey(subject)], color)
                    }.onSuccess {
                        // After a save, the whole map is read back from preferences, so the
                        // overrides on screen match what was stored.
                        colorsState = preferences.colors()
                        errorState = null
                    }.onFailure {
                        errorState = it.message
                    }
                },
                onDismiss = { selectedSubject = null },
            )
        }
        // The transparent container lets whatever is drawn behind this screen show through.
        Scaffold(containerColor = Color.Transparent) { padding ->
            TimetableScaffoldContent(
                uiState = uiState,
                portalUrl = portalUrl,
                onScrapingStarted = onScrapingStarted,
                onQuarterPayload = onQuarterPayload,
                onScrapingFinished = onScrapingFinished,
                onScraperDebug = onScraperDebug,
                onScrapingFailed = onScrapingFailed,
                onBack = onBack,
                selectedTable = selectedTable,
                onSync = onSync,
                onOpenUniversity = onOpenUniversity,
                quarterCount = quarterCount,
                pagerState = pagerState,
                scope = scope,
                context = context,
                onShowPicker = { showPicker = true },
                onOpenSyllabus = onOpenSyllabus,
                themeColors = themeColors,
                padding = padding,
            )
        }
    }
}
