package com.example.wakayamaportal.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HubScheduleMetaBadge(
    text: String,
    backgroundColor: Color,
    contentColor: Color,
) {
    Text(
        text = text,
        color = contentColor,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(backgroundColor)
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

@Composable
private fun HubScheduleRow(
    row: HubScheduleRowModel,
    accent: Color,
) {
    // Train and Bus reach the else branch, which is the only clickable row form.
    when (row.kind) {
        HubScheduleRowKind.Event -> {
            HubScheduleSection(
                title = row.category,
                badgeText = row.status,
                badgeColor = accent,
                contentColor = Color.White,
            ) {
                Text(
                    text = row.title,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                HubInfoLine(label = "日付", value = row.dateLabel)
                HubInfoLine(label = "時間", value = row.timeLabel)
                HubInfoLine(label = "場所", value = row.location)
                // The badge row is emitted only when at least one badge will show. This avoids an
                // empty FlowRow.
                if (row.supportLabel.isNotBlank() || row.reserved != null) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        if (row.supportLabel.isNotBlank()) {
                            HubScheduleMetaBadge(
                                text = row.supportLabel,
                                backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // A null reserved shows no badge. true and false each pick their own text
                        // and colors.
                        row.reserved?.let { reserved ->
                            HubScheduleMetaBadge(
                                text = if (reserved) "予約あり" else "ご案内あり",
                                backgroundColor = if (reserved) WaTeal.copy(alpha = 0.16f) else MaterialTheme.colorScheme.surfaceVariant,
                                contentColor = if (reserved) WaTeal else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }

        HubScheduleRowKind.Movie -> {
            HubScheduleSection(
                title = row.category,
                badgeText = row.status,
                badgeColor = accent,
                contentColor = Color.White,
            ) {
                Text(
                    text = row.title,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                // Date and time share one line here, joined by a single space, even when either is
                // blank.
                HubInfoLine(label = "日付", value = "${row.dateLabel} ${row.timeLabel}")
                HubInfoLine(label = "場所", value = row.location)
                HubInfoLine(label = "興行", value = row.releaseLabel)
                HubInfoLine(label = "補足", value = row.supportLabel)
            }
        }

        else -> {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = row.onClick)
                    .padding(vertical = 10.dp),
            ) {
                Text(
                    text = row.title,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(4.dp))
                // Blank parts are dropped before joining. For example, "3/14", a blank time and
                // "駅前" give "3/14 / 駅前".
                Text(
                    text = listOf(row.dateLabel, row.timeLabel, row.location)
                        .filter { it.isNotBlank() }
                        .joinToString(" / "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (row.supportLabel.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        HubScheduleMetaBadge(
                            text = row.supportLabel,
                            backgroundColor = accent.copy(alpha = 0.14f),
                            contentColor = accent,
                        )
                    }
                }
            }
        }
    }
}

/**
 * This when has no else, so adding a HubScheduleRowKind value fails to compile until a label is
 * added here.
 */
val HubScheduleRowKind.railLabel: String
    get() = when (this) {
        HubScheduleRowKind.Train -> "列車"
        HubScheduleRowKind.Bus -> "バス"
        HubScheduleRowKind.Event -> "イベント"
        HubScheduleRowKind.Movie -> "映画"
    }

@Composable
fun HubWeeklyCalendarRail(
    days: List<HubCalendarDayModel>,
    modifier: Modifier = Modifier,
) {
    // Each page is a fixed 66.dp wide, matching the width set on the cell below, so cells line up
    // with pager pages.
    HorizontalPager(
        state = rememberPagerState(pageCount = { days.size }),
        pageSize = PageSize.Fixed(66.dp),
        contentPadding = PaddingValues(horizontal = 12.dp),
        pageSpacing = 10.dp,
        modifier = modifier.fillMaxWidth(),
    ) { page ->
        val day = days[page]
        // Precedence is pinned, then today, then selected. A pinned day that is also today or
        // selected is drawn with the pinned colors only.
        val background = when {
            day.isPinned -> WaTeal.copy(alpha = 0.12f)
            day.isToday -> MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.24f)
            day.isSelected -> MaterialTheme.colorScheme.surface
            else -> MaterialTheme.colorScheme.surface.copy(alpha = 0.66f)
        }
        // Uses the same precedence as the background, so the fill and outline always come from the
        // same state.
        val border = when {
            day.isPinned -> WaTeal
            day.isToday -> MaterialTheme.colorScheme.secondary
            day.isSelected -> MaterialTheme.colorScheme.primary
            else -> MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.76f)
        }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .width(66.dp)
                .heightIn(min = 82.dp)
                .clickable(onClick = day.onClick)
                .border(1.dp, border, RoundedCornerShape(20.dp))
                .background(background, RoundedCornerShape(20.dp))
                .padding(horizontal = 6.dp, vertical = 8.dp),
        ) {
            if (day.isPinned) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(WaTeal.copy(alpha = 0.16f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    Text(
                        text = "PIN",
                        color = WaTeal,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.height(4.dp))
            }
            Text(
                "${day.day}",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Text(
                day.weekday,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When a day has nothing scheduled, a single faded dot keeps the dot row at its
                // 6.dp height. This keeps empty days the same height as other days.
                if (day.availableTypes.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.34f)),
                    )
                } else {
                    day.availableTypes.forEach { kind ->
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(
                                    when (kind) {
                                        // These dot colors are per kind. With no else here, a new
                                        // kind must also be given a color.
                                        HubScheduleRowKind.Train -> ZenraZane
                                        HubScheduleRowKind.Bus -> RailJrPlum
                                        HubScheduleRowKind.Event -> SpecialLimeDeep
                                        HubScheduleRowKind.Movie -> AccentGold
                                    },
                                ),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun SummaryTabBadge(
    text: String,
    containerColor: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        color = contentColor,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(containerColor)
            .padding(horizontal = 6.dp, vertical = 1.dp),
    )
}

@Composable
fun WeeklySchedulePager(
    days: List<HubScheduleDay>,
    pagerState: PagerState,
    defaultDetailDurationMs: Long,
    settings: TransitUserSettings,
    minPagerHeight: Dp,
    modifier: Modifier = Modifier,
) {
    // Per-page state is keyed by dateKey, so selection, scroll, expansion and mode stay with their
    // day while paging. remember keeps them only for the life of this composition.
    var modeByDay by remember { mutableStateOf<Map<String, ScheduleDetailMode>>(emptyMap()) }
    var selectedRowByDay by remember { mutableStateOf(HashMap<String, Int>()) }
    var scrollRowByDay by remember { mutableStateOf(HashMap<String, Int>()) }
    var expandedRowByDay by remember { mutableStateOf(HashMap<String, Int>()) }
    var detailDurationMsByDay by remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    val density = LocalDensity.current

    // Sizes the pager to its content. The current page is composed and measured off screen first,
    // and that height is then fixed on the real pager. A HorizontalPager alone would not wrap each
    // page's height.
    SubcomposeLayout(modifier = modifier) { constraints ->
        val currentPage = (if (pagerState.targetPage != pagerState.settledPage) pagerState.targetPage else pagerState.settledPage)
            .coerceIn(0, days.lastIndex)
        val currentDay = days[currentPage]
        val currentMode = modeByDay[currentDay.dateKey] ?: ScheduleDetailMode.NONE
        // Subtracts the 2.dp horizontal contentPadding given to the pager on each side, so text
        // wraps as it will inside a page. For example, a max width of 720px at density 2.0 gives a
        // measuring width of 712px.
        val measureWidth = (constraints.maxWidth - with(density) { 4.dp.roundToPx() }).coerceAtLeast(0)
        // minWidth equals maxWidth, so the page is measured at exactly the page width. minHeight 0
        // lets the content report its natural height instead of being stretched to the parent's
        // minimum.
        val measureConstraints = constraints.copy(minWidth = measureWidth, maxWidth = measureWidth, minHeight = 0)

        // Measure the current page without semantics to size the pager to its content.
        val measuredHeight = subcompose("measure" to currentPage) {
            Box(modifier = Modifier.clearAndSetSemantics { }) {
                SchedulePageContent(
                    currentDay,
                    detailDurationMsByDay[currentDay.dateKey] ?: defaultDetailDurationMs,
                    selectedRowByDay[currentDay.dateKey],
                    {},
                    currentMode,
                    {},
                    scrollRowByDay[currentDay.dateKey] ?: 0,
                    {},
                    expandedRowByDay[currentDay.dateKey],
                    {},
                    settings,
                )
            }
        }.map { it.measure(measureConstraints) }.maxOfOrNull { it.height }

        // Falls back to minPagerHeight when nothing was measured or the measured height is zero.
        // For example, 200.dp at density 3.0 gives 600px.
        val pagerHeight = (measuredHeight ?: with(density) { minPagerHeight.roundToPx() })
            .let { if (it <= 0) with(density) { minPagerHeight.roundToPx() } else it }

        val placeables = subcompose("pager") {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(with(density) { pagerHeight.toDp() }),
                contentPadding = PaddingValues(horizontal = 2.dp),
                pageSpacing = 10.dp,
            ) { page ->
                val day = days[page]
                val dateKey = day.dateKey
                val detailDurationMs = detailDurationMsByDay[dateKey] ?: defaultDetailDurationMs
                val inlineMode = modeByDay[dateKey] ?: ScheduleDetailMode.NONE
                SchedulePageContent(
                    day,
                    detailDurationMs,
                    selectedRowByDay[dateKey],
                    { index ->
                        val selected = HashMap(selectedRowByDay)
                        selected[dateKey] = index
                        selectedRowByDay = selected
                        val scrolled = HashMap(scrollRowByDay)
                        // Choosing a row drops that day's saved scroll row, so the page falls back
                        // to 0 for it.
                        scrolled.remove(dateKey)
                        scrollRowByDay = scrolled
                    },
                    inlineMode,
                    { mode ->
                        detailDurationMsByDay = detailDurationMsByDay - dateKey
                        modeByDay = modeByDay + (dateKey to mode)
                    },
                    scrollRowByDay[dateKey] ?: 0,
                    { index ->
                        val scrolled = HashMap(scrollRowByDay)
                        scrolled[dateKey] = index
                        scrollRowByDay = scrolled
                    },
                    expandedRowByDay[dateKey],
                    { index ->
                        val expanded = HashMap(expandedRowByDay)
                        expanded[dateKey] = index
                        expandedRowByDay = expanded
                    },
                    settings,
                )
            }
        }.map { it.measure(constraints.copy(minHeight = pagerHeight, maxHeight = pagerHeight)) }

        // These fallbacks apply only if the pager slot emits no placeables.
        val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
        val height = placeables.maxOfOrNull { it.height } ?: pagerHeight
        layout(width, height) {
            // placeRelative mirrors the position in right-to-left layouts.
            placeables.forEach { it.placeRelative(0, 0) }
        }
    }
}
