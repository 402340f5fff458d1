package com.example.wakayamaportal.timetable

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.wakayamaportal.calendar.CalendarActivity
import com.example.wakayamaportal.hub.AppIcon
import com.example.wakayamaportal.hub.UiSymbol
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop
import kotlinx.coroutines.launch

@Composable
fun TimetableScreen(
    state: TimetableUiState,
    scrapeUrl: String,
    onScrapeStarted: () -> Unit,
    onScrapeSucceeded: (String) -> Unit,
    onScrapeFailed: (String) -> Unit,
    onScrapeProgress: (Int) -> Unit,
    onScrapeLog: (String) -> Unit,
    onBack: () -> Unit,
    onSync: () -> Unit,
    onLogin: () -> Unit,
    onSubjectClick: (Subject) -> Unit,
) {
    val context = LocalContext.current
    // The key changes whenever the quarter tables change, which makes the effect below re-run and
    // move the pager.
    val quarterKey = remember(state.quarterTables) { quarterKey(state.quarterTables) }
    // The pager always has four pages, one per quarter, even when fewer tables are loaded. Missing
    // pages fall back to an empty grid through getOrNull. The initial page is only applied when
    // the pager state is first created.
    val pagerState = rememberPagerState(
        initialPage = quarterPageIndex(state.quarterTables),
        pageCount = { 4 },
    )
    // This is null when the pager sits on a page with no loaded table, which makes hasSubjects
    // false.
    val currentTimetable = state.quarterTables.getOrNull(pagerState.currentPage)
    val scope = rememberCoroutineScope()
    val showDialog = remember { mutableStateOf(false) }
    val colors = timetableThemeColors()

    // The pager state outlives data reloads, so this moves it to the selected quarter each time
    // the tables change.
    LaunchedEffect(quarterKey) {
        pagerState.scrollToPage(quarterPageIndex(state.quarterTables))
    }

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        containerColor = colors.background,
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pelbeNixBackdrop(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .testTag("timetable-content")
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                HeaderBar(
                    year = state.year,
                    onBack = onBack,
                    onShowDialog = { showDialog.value = true },
                    hasSubjects = currentTimetable?.subjects.orEmpty().isNotEmpty(),
                    hasSavedTimetable = state.hasSavedTimetable,
                    isSyncing = state.isSyncing,
                    onSync = onSync,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // The sync panel appears when there is no saved timetable, a sync is running, the
                // last sync failed, or a login is required. In every other case it is hidden.
                if (!state.hasSavedTimetable || state.isSyncing || state.syncFailure != null || state.needsLogin) {
                    TimetableSync(
                        state = state,
                        onSync = onSync,
                        onLogin = onLogin,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                }
                CreditSummary(quarterTables = state.quarterTables)
                Spacer(modifier = Modifier.height(16.dp))
                QuarterSelector(
                    quarterKey = quarterKey,
                    currentPage = pagerState.currentPage,
                    onPageChange = { page ->
                        scope.launch { pagerState.scrollToQuarter(page) }
                    },
                )
                Spacer(modifier = Modifier.height(12.dp))
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxWidth(),
                ) { page ->
                    TimetableGrid(
                        subjects = state.quarterTables.getOrNull(page)?.subjects.orEmpty(),
                        onSubjectClick = onSubjectClick,
                    )
                }
                TextButton(
                    onClick = {
                        context.startActivity(CalendarActivity.createIntent(context, true))
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    AppIcon(symbol = UiSymbol.Calendar, tint = colors.accent)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("日別の予定を開く")
                }
                Spacer(modifier = Modifier.height(24.dp))
            }
            // The scraper is in the composition only while an automatic scrape is wanted. It
            // leaves the composition as soon as the flag clears.
            if (state.shouldAutoScrape) {
                // A new sync generation recreates the hidden scraper from scratch.
                key(state.syncGeneration) {
                    // At 1dp square and zero alpha, the scraper stays composed and running but
                    // cannot be seen.
                    HiddenTimetableScraper(
                        scrapeUrl = scrapeUrl,
                        onScrapeStarted = onScrapeStarted,
                        onScrapeSucceeded = onScrapeSucceeded,
                        onScrapeFailed = onScrapeFailed,
                        onScrapeProgress = onScrapeProgress,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .width(1.dp)
                            .height(1.dp)
                            .alpha(0f),
                        onScrapeLog = onScrapeLog,
                    )
                }
            }
        }
    }

}

/**
 * This draws six period rows against the DayNames columns. Any slot with no matching subject is
 * drawn as an empty cell.
 */
@Composable
fun TimetableGrid(
    subjects: List<Subject>,
    onSubjectClick: (Subject) -> Unit,
) {
    val colors = timetableThemeColors()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, colors.grid, RoundedCornerShape(14.dp))
            .background(color = colors.card),
    ) {
        (1..6).forEach { period ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min)
                    .height(76.dp)
                    .border(0.5.dp, colors.grid),
            ) {
                PeriodCell(period = period)
                // The day index is the 0-based position in DayNames. Period runs from 1 to 6.
                DayNames.forEachIndexed { dayOfWeek, day ->
                    val subject = subjects.firstOrNull {
                        it.dayOfWeek == dayOfWeek && it.period == period
                    }
                    // Equal weights give every day column the same width after the period cell.
                    SubjectCell(
                        modifier = Modifier.weight(1f),
                        subject = subject,
                        day = day,
                        period = period,
                        onClick = onSubjectClick,
                    )
                }
            }
        }
    }
}
