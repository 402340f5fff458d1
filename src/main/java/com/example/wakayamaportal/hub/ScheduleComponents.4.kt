package com.example.wakayamaportal.hub

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.PelbeNixSurface
import com.example.wakayamaportal.ui.theme.PelbeNixVisualTheme
import com.example.wakayamaportal.ui.theme.isDesk

// RETURN_NOW では押した時刻を記録し、NONE では日付の詳細モードを外す。
private fun ScheduleDetailMode.onDetailModeChosen(day: HubScheduleDay, returnTimes: MutableState<Map<String, Long>>, modes: MutableState<Map<String, ScheduleDetailMode>>) {
    if (this == ScheduleDetailMode.RETURN_NOW) {
        // The timestamp is stored before the mode map changes, so RETURN_NOW always has a recorded
        // press time when its mode becomes active.
        returnTimes.value = returnTimes.value + (day.dateKey to System.currentTimeMillis())
    }
    // A new map is built and assigned instead of editing in place, so the MutableState gets a
    // different instance and readers recompose.
    val updated = modes.value.toMutableMap()
    // NONE removes the key rather than storing NONE, so days without a detail mode stay out of the
    // map.
    if (this == ScheduleDetailMode.NONE) {
        updated.remove(day.dateKey)
    } else {
        updated[day.dateKey] = this
    }
    modes.value = updated
}

@Composable
private fun JourneyCardSlot(
    day: HubScheduleDay,
    settings: TransitUserSettings,
    mode: ScheduleDetailMode,
    selectedStartMinute: Int?,
    nowMillis: Long,
    earlierCount: Int,
    returnMinute: Int,
    recommendation: CampusTransitRecommendation,
) {
    val colors = LocalHubTheme.current
    Box(
        modifier = Modifier.padding(
            horizontal = if (colors.isDesk) 14.dp else 0.dp,
            vertical = 12.dp,
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // キャッシュ済みの recommendation を渡して二重計算を回避。
        OfficialJourneyCard(
            day = day,
            settings = settings,
            detailMode = mode,
            selectedStartMinute = selectedStartMinute,
            nowMillis = nowMillis,
            earlierCount = earlierCount,
            returnStartMinute = returnMinute,
            prebuiltRecommendation = recommendation,
        )
    }
}

@Composable
private fun SchedulePageContent(
    day: HubScheduleDay,
    nowMillis: Long,
    selectedStartMinute: Int?,
    onTargetChange: (Int) -> Unit,
    detailMode: ScheduleDetailMode,
    onDetailModeChange: (ScheduleDetailMode) -> Unit,
    earlierCount: Int,
    onEarlierCountChange: (Int) -> Unit,
    returnStartMinute: Int?,
    onReturnStartMinuteChange: (Int) -> Unit,
    settingsOverride: TransitUserSettings?,
) {
    val context = LocalContext.current
    val revision by TransitSettingsRevision.flow.collectAsState()
    // 歩き時間の推定は日付と 5 分単位の時刻を鍵にして再解決する。
    // settingsOverride があればそれをそのまま使う。
    val liveEstimate = remember(context, day.dateKey, nowMillis / 300_000) {
        // Example: nowMillis 1_800_000 and 2_099_999 both divide to 6, so the estimate is reused
        // until the next 300_000 ms boundary.
        currentTransitWalkEstimate(context)
    }
    // Each new revision from TransitSettingsRevision reloads stored settings; an override skips
    // both loading and the live walk estimate.
    val settings = settingsOverride ?: remember(context, liveEstimate, revision) {
        withLiveWalkEstimate(loadTransitSettings(context), liveEstimate)
    }

    Box(modifier = Modifier.padding(horizontal = 0.dp, vertical = 2.dp), contentAlignment = Alignment.TopStart) {
        // recommendation をここで 1 度だけ計算し、ScheduleSlideCard に渡す。
        val prebuiltRecommendation = buildCampusTransitRecommendation(
            nowMillis = nowMillis,
            scheduleDay = day,
            settings = settings,
            selectedStartMinute = selectedStartMinute,
            earlierCountOverride = earlierCount,
        )
        // 復路の recommendation も detailMode に応じてここで組み立てる。
        val prebuiltReturnRecommendation = when (detailMode) {
            // RETURN_NOW depends only on now and settings, not on the day; NONE and any other mode
            // fall through to the general return recommendation.
            ScheduleDetailMode.RETURN_NOW -> buildReturnNowRecommendation(nowMillis, settings)
            ScheduleDetailMode.RETURN_AT -> buildReturnAtRecommendation(
                nowMillis = nowMillis,
                scheduleDay = day,
                settings = settings,
                startMinute = returnStartMinute ?: defaultReturnMinute(day, nowMillis),
            )
            else -> buildReturnTransitRecommendation(nowMillis, day, settings)
        }
        // This uses the same fallback as the RETURN_AT build, so the minute shown on the card
        // matches the one its recommendation used.
        val effectiveReturnMinute = returnStartMinute ?: defaultReturnMinute(day, nowMillis)
        ScheduleSlideCard(
            day = day,
            settings = settings,
            recommendation = prebuiltRecommendation,
            returnRecommendation = prebuiltReturnRecommendation,
            selectedStartMinute = selectedStartMinute,
            onTargetChange = onTargetChange,
            detailMode = detailMode,
            onDetailModeChange = onDetailModeChange,
            earlierCount = earlierCount,
            onEarlierCountChange = onEarlierCountChange,
            returnStartMinute = effectiveReturnMinute,
            onReturnStartMinuteChange = onReturnStartMinuteChange,
            nowMillis = nowMillis,
        )
    }
}

@Composable
private fun ScheduleEmptyMessage(title: String, body: String) {
    val colors = LocalHubTheme.current
    // MIKAN draws a translucent surface (0.78 alpha) with a slightly stronger border alpha; other
    // themes stay opaque.
    val isMikan = colors.mode == PelbeNixVisualTheme.MIKAN
    PelbeNixSurface(
        modifier = Modifier.fillMaxWidth().seasideShadow(elevation = 2.dp, shape = InnerCardRadius),
        shape = InnerCardRadius,
        color = colors.surface.copy(alpha = if (isMikan) 0.78f else 1f),
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, if (isMikan) colors.border.copy(alpha = 0.58f) else colors.border.copy(alpha = 0.56f)),
    ) {
        EmptyMessageBody(isMikan = isMikan, colors = colors, title = title, body = body)
    }
}
