package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.Surface

// Lays out the weekly schedule pager and the detail card for the selected day.
@Composable
fun WeeklySchedulePager(
    scheduleDays: List<HubScheduleDay>,
    previousWeekPreviewDay: HubScheduleDay?,
    nextWeekPreviewDay: HubScheduleDay?,
    pagerState: PagerState,
    nowMillis: Long,
    transitSettingsOverride: TransitUserSettings? = null,
) {
    val density = LocalDensity.current
    val pageSlotWidth = 220.dp
    // 代表日を端に1日ずつ足した配置を記憶。先頭＝previousWeekPreviewDay、末尾＝nextWeekPreviewDay。
    val pagerScheduleDays =
        remember(scheduleDays, previousWeekPreviewDay, nextWeekPreviewDay) {
            // When previousWeekPreviewDay is present every real day sits one page later, so page
            // indices must not be taken as scheduleDays indices.
            buildList {
                if (previousWeekPreviewDay != null) add(previousWeekPreviewDay)
                addAll(scheduleDays)
                if (nextWeekPreviewDay != null) add(nextWeekPreviewDay)
            }
        }
    // A date missing from this map shows no detail card.
    val activeDetailDateByKey = remember { mutableStateOf<Map<String, ScheduleDetailMode>>(emptyMap()) }
    // These per-day choices are saveable and outlive recreation, while detail modes and pinned
    // times are plain remember and reset.
    val transitCampusByDateKey =
        rememberSaveable {
            mutableStateOf(HashMap<String, Int>())
        }
    val transitLeadMinutesByDateKey =
        rememberSaveable {
            mutableStateOf(HashMap<String, Int>())
        }
    val transitReturnAtMinutesByDateKey =
        rememberSaveable {
            mutableStateOf(HashMap<String, Int>())
        }
    // タップした瞬間に確定させた「その日の基準日時」
    val pinnedReferenceMillisByDateKey = remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SubcomposeLayout(
            modifier = Modifier.fillMaxWidth(),
        ) { constraints ->
            val sidePadding =
                with(density) { ((constraints.maxWidth.toDp() - pageSlotWidth) / 2).coerceAtLeast(0.dp) }
            val placeables =
                subcompose("pager") {
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = sidePadding),
                        pageSpacing = 8.dp,
                        pageSize = PageSize.Fixed(pageSlotWidth),
                    ) { page ->
                        pagerScheduleDays.getOrNull(page)?.let { day ->
                            BasicText(text = day.dateKey)
                        }
                    }
                }.map { it.measure(constraints) }
            // With nothing measured the row collapses to zero height.
            val height = placeables.maxOfOrNull { it.height } ?: 0
            layout(constraints.maxWidth, height) {
                placeables.forEach { it.place(0, 0) }
            }
        }
        // settledPage means the detail card switches only after a swipe comes to rest, not
        // mid-drag. The list must hold at least one day, because coerceIn(0, -1) throws on an
        // empty list.
        val activeDay = pagerScheduleDays[pagerState.settledPage.coerceIn(0, pagerScheduleDays.lastIndex)]
        val detailMode = activeDetailDateByKey.value[activeDay.dateKey] ?: ScheduleDetailMode.NONE
        if (detailMode != ScheduleDetailMode.NONE) {
            val context = LocalContext.current
            val transitSettingsRevision by TransitSettingsRevision.flow.collectAsState()
            // 徒歩見積もりは5分単位でのみ取り直す
            val walkEstimate =
                remember(context, activeDay.dateKey, nowMillis / 300_000L) {
                    currentTransitWalkEstimate(context)
                }
            // A non-null override bypasses loading entirely. Otherwise a new revision from the
            // flow or a new walk estimate reloads the settings.
            val settings = transitSettingsOverride ?: remember(context, walkEstimate, transitSettingsRevision) {
                loadTransitSettings(context).withLiveWalkEstimate(walkEstimate)
            }
            val campusMinutesForDay = transitCampusByDateKey.value[activeDay.dateKey]
            val returnAtMinutesForDay = transitReturnAtMinutesByDateKey.value[activeDay.dateKey]
            // An explicit return time chosen for this day wins over the computed default.
            val returnMinutesForDay = returnAtMinutesForDay ?: defaultReturnMinute(activeDay, nowMillis)
            // With no stored lead, the campus recommendation uses 0 extra minutes.
            val leadMinutesForDay = transitLeadMinutesByDateKey.value[activeDay.dateKey] ?: 0
            // Days with no pinned time follow the live clock, so their recommendation moves as
            // nowMillis advances.
            val referenceMillis = pinnedReferenceMillisByDateKey.value[activeDay.dateKey] ?: nowMillis
            val detailRecommendation =
                when (detailMode) {
                    ScheduleDetailMode.TO_CAMPUS ->
                        buildCampusTransitRecommendation(
                            nowMillis = referenceMillis,
                            scheduleDay = activeDay,
                            settings = settings,
                            campusArriveByMinuteOfDay = campusMinutesForDay,
                            transitLeadMinutes = leadMinutesForDay,
                        )
                    ScheduleDetailMode.RETURN_NOW -> buildReturnNowRecommendation(referenceMillis, settings)
                    ScheduleDetailMode.RETURN_AT ->
                        buildReturnAtRecommendation(
                            nowMillis = referenceMillis,
                            scheduleDay = activeDay,
                            settings = settings,
                            returnAtMinuteOfDay = returnMinutesForDay,
                        )
                    ScheduleDetailMode.RETURN ->
                        buildReturnTransitRecommendation(
                            nowMillis = referenceMillis,
                            scheduleDay = activeDay,
                            settings = settings,
                        )
                    ScheduleDetailMode.NONE -> null
                }

            Surface(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                shape = HeroRadius,
                color = LocalHubTheme.current.sectionSurface,
            ) {
                SelectedScheduleDayDetail(
                    detailDate = activeDay.dateKey,
                    transitSettings = settings,
                    detailMode = detailMode,
                    campusArriveByMinuteOfDay = campusMinutesForDay,
                    referenceMillis = referenceMillis,
                    transitLeadMinutes = leadMinutesForDay,
                    returnAtMinuteOfDay = returnMinutesForDay,
                    transitRecommendation = detailRecommendation,
                )
            }
        }
    }
}
