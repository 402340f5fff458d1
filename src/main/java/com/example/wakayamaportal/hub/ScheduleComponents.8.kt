package com.example.wakayamaportal.hub

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.campusmap.CampusMapActivity
import java.time.format.DateTimeFormatter
import java.util.Locale

// Lays out the day's classes, the campus and home transit options, and the detail-mode controls.
@Composable
private fun ScheduleSlideCard(
    day: HubScheduleDay,
    transitSettings: TransitUserSettings,
    transitRecommendation: CampusTransitRecommendation?,
    returnRecommendation: CampusTransitRecommendation?,
    selectedStartMinute: Int?,
    onTargetChange: (Int?) -> Unit,
    detailMode: ScheduleDetailMode,
    onDetailModeChange: (ScheduleDetailMode) -> Unit,
    @Suppress("UNUSED_PARAMETER") earlierCount: Int,
    @Suppress("UNUSED_PARAMETER") onEarlierCountChange: (Int) -> Unit,
    returnStartMinute: Int,
    onReturnStartMinuteChange: (Int) -> Unit,
    nowMillis: Long,
) {
    val colors = LocalHubTheme.current
    val displayEntries = filterDisplayScheduleEntries(day.entries)
    val transitTargets = campusTransitTargets(day)
    val inToCampus = detailMode == ScheduleDetailMode.TO_CAMPUS
    // All three return modes count as one return panel. The header, the toggle button and the back
    // handling treat them alike.
    val inReturn = detailMode in listOf(
        ScheduleDetailMode.RETURN,
        ScheduleDetailMode.RETURN_NOW,
        ScheduleDetailMode.RETURN_AT,
    )
    val showCountdown = day.isToday()
    val countdown = if (showCountdown) countdownText(displayEntries) else null
    val context = LocalContext.current

    // Back is intercepted only while a transit panel is open, and it returns the card to NONE
    // instead of leaving the screen. With no panel open, back behaves normally.
    BackHandler(enabled = inToCampus || inReturn) {
        onDetailModeChange(ScheduleDetailMode.NONE)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // In RETURN_NOW the header reads "today's trip home" instead of the day label.
            Text(
                text = if (detailMode == ScheduleDetailMode.RETURN_NOW) {
                    "今日の帰宅"
                } else {
                    day.label
                },
                style = MaterialTheme.typography.bodySmall,
                color = colors.muted,
            )
            // The countdown is computed only for today, and it is hidden while a transit panel is
            // open.
            if (countdown != null && !inToCampus && !inReturn) {
                Text(
                    text = countdown,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.muted,
                )
            }
        }
        // The class list is replaced by the transit panel while either detail mode is open.
        if (!inToCampus && !inReturn) {
            // With no classes, the day's holiday name is shown when there is one, followed by "no
            // classes". Otherwise a generic "no plans" line is shown.
            if (displayEntries.isEmpty()) {
                val holidayName = holidayName(day)
                Text(
                    text = holidayName?.let { "$it · 授業予定はありません" } ?: "この日の予定はありません",
                    modifier = Modifier.padding(vertical = 12.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.muted,
                )
            } else {
                displayEntries.forEachIndexed { index, entry ->
                    ScheduleRow(entry = entry)
                    // Dividers go only between rows, never after the last one.
                    if (index != displayEntries.lastIndex) {
                        HorizontalDivider(color = colors.border)
                    }
                }
            }
        }

        if (transitSettings.enabled) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The to-campus button needs at least one target. The return button always shows,
                // because RETURN_NOW and RETURN_AT work without classes.
                if (transitTargets.isNotEmpty()) {
                    CompactScheduleAction(
                        label = if (inToCampus) "閉じる" else "登校経路",
                        modifier = Modifier.weight(1f),
                        onClick = { toggleTargetAction(onDetailModeChange, inToCampus) },
                    )
                }
                CompactScheduleAction(
                    label = if (inReturn) "閉じる" else "帰宅経路",
                    modifier = Modifier.weight(1f),
                    onClick = {
                        toggleReturnAction(onDetailModeChange, inReturn, transitTargets)
                    },
                )
            }
            // This gap separates the buttons from the panel that follows, so it is added only when
            // a panel is open.
            if (inToCampus || inReturn) {
                Spacer(modifier = Modifier.height(12.dp))
            }
        }
        if (inToCampus) {
            val selectedEntry = selectedTransitTarget(day, selectedStartMinute)
            if (selectedEntry != null) {
                Text(
                    text = "通学提案: ${selectedEntry.periodLabel()} ${selectedEntry.title}",
                    style = MaterialTheme.typography.titleSmall,
                    color = colors.muted,
                )
            }
            // The picker appears only when there is more than one target to choose from. A single
            // target needs no choice.
            if (transitTargets.size > 1) {
                Spacer(modifier = Modifier.height(8.dp))
                // This state lives only while the TO_CAMPUS branch is composed. Closing and
                // reopening the panel starts the menu closed again.
                val menuExpanded = remember { mutableStateOf(false) }
                Box {
                    AppAction(
                        text = "${selectedTransitTarget(day, selectedStartMinute)?.periodLabel()}から登校・変更",
                        onClick = { setMenuOpen(menuExpanded, true) },
                        symbol = UiSymbol.ArrowDown,
                        tone = ActionTone.INFO,
                    )
                    DropdownMenu(
                        expanded = isMenuOpen(menuExpanded),
                        onDismissRequest = { setMenuOpen(menuExpanded, false) },
                    ) {
                        transitTargets.forEach { entry ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        "${entry.periodLabel()} ${entry.title}（${entry.startTimeText.ifBlank { formatClockMinutes(requireNotNull(entry.startMinutes())) }}）",
                                    )
                                },
                                onClick = {
                                    selectMenuEntry(onTargetChange, entry, menuExpanded)
                                },
                            )
                        }
                    }
                }
            }
            // The recommended route card shows only when no home station is set and a
            // recommendation exists.
            if (
                transitSettings.homeStation.isBlank() &&
                transitRecommendation != null
            ) {
                Spacer(modifier = Modifier.height(12.dp))
                RecommendedTransitCard(route = transitRecommendation)
            }
            Spacer(modifier = Modifier.height(4.dp))
        }
        if (inReturn) {
            // The recommendation's own label wins. Without a recommendation, the label comes from
            // the mode, and RETURN_AT shows the chosen departure time.
            val targetLabel = returnRecommendation?.targetLabel
                ?: when (detailMode) {
                    ScheduleDetailMode.RETURN_NOW -> "今から帰る"
                    ScheduleDetailMode.RETURN_AT ->
                        "${formatClockMinutes(returnStartMinute)}に大学を出発"
                    else -> "授業後"
                }
            Text(
                text = "帰宅提案: $targetLabel",
                style = MaterialTheme.typography.titleSmall,
                color = colors.muted,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // RETURN ("after class") is offered only when the day has campus targets. With no
            // classes to leave after, only "now" and "at a time" make sense.
            val returnModes = if (transitTargets.isNotEmpty()) {
                listOf(
                    ScheduleDetailMode.RETURN,
                    ScheduleDetailMode.RETURN_NOW,
                    ScheduleDetailMode.RETURN_AT,
                )
            } else {
                listOf(
                    ScheduleDetailMode.RETURN_NOW,
                    ScheduleDetailMode.RETURN_AT,
                )
            }
            val returnModeLabels = returnModes.map { mode ->
                when (mode) {
                    ScheduleDetailMode.RETURN -> "授業後"
                    ScheduleDetailMode.RETURN_NOW -> "今から帰る"
                    else -> "時刻指定"
                }
            }
            AppSegmentedControl(
                labels = returnModeLabels,
                selectedIndex = returnModes.indexOf(detailMode),
                onSelected = { onSegmentChange(onDetailModeChange, returnModes, it) },
                modifier = Modifier.fillMaxWidth(),
            )
            val timing = transitJourneyTiming(
                day = day,
                settings = transitSettings,
                mode = detailMode,
                selectedStartMinute = selectedStartMinute,
                nowMillis = nowMillis,
                returnDepartureMinute = returnStartMinute,
            )
            Spacer(modifier = Modifier.height(12.dp))
            if (timing != null) {
                // Locale.JAPAN makes E a Japanese weekday. For example, 5 April at 08:30 on a
                // Saturday gives "4月5日（土） 08:30に大学を出発".
                Text(
                    text = "${timing.campusTime.format(DateTimeFormatter.ofPattern("M月d日（E） HH:mm", Locale.JAPAN))}に大学を出発",
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.primary,
                )
            }
            // The departure picker matters only in RETURN_AT. The other modes take their time from
            // the classes or from now.
            if (detailMode == ScheduleDetailMode.RETURN_AT) {
                Spacer(modifier = Modifier.height(8.dp))
                AppAction(
                    text = "出発時刻を変更",
                    onClick = {
                        onChangeDepartureTime(
                            context = context,
                            minutes = returnStartMinute,
                            onReturnStartMinuteChange = onReturnStartMinuteChange,
                            day = day,
                        )
                    },
                    symbol = UiSymbol.Clock,
                )
            }
            // This uses the same rule as the to-campus card: no home station set, and a return
            // recommendation present.
            if (
                transitSettings.homeStation.isBlank() &&
                returnRecommendation != null
            ) {
                Spacer(modifier = Modifier.height(12.dp))
                RecommendedTransitCard(route = returnRecommendation)
            }
            Spacer(modifier = Modifier.height(4.dp))
        }
    }
}

@Composable
private fun CompactScheduleAction(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    AppAction(
        text = label,
        onClick = onClick,
        modifier = modifier,
        compact = true,
    )
}

@Composable
private fun ScheduleRow(entry: HubScheduleEntry) {
    val colors = LocalHubTheme.current
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            modifier = Modifier.width(112.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            val time = entry.startTimeText
            // A blank time string hides the time line. The period label below is always shown.
            if (time.isNotBlank()) {
                Text(
                    text = time,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.primary,
                )
            }
            Text(
                text = entry.periodLabel(),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                color = colors.ink,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = entry.title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                color = colors.ink,
            )
            val meta = entry.location
            if (meta.isNotBlank()) {
                // Tapping the location opens it on the campus map.
                Text(
                    text = meta,
                    modifier = Modifier.clickable {
                        // The location string is passed unchanged to the campus map.
                        context.startActivity(CampusMapActivity.createIntent(context, entry.location))
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.muted,
                )
            }
        }
    }
}

private fun toggleTargetAction(
    onDetailModeChange: (ScheduleDetailMode) -> Unit,
    expanded: Boolean,
) {
    onDetailModeChange(if (expanded) ScheduleDetailMode.NONE else ScheduleDetailMode.TO_CAMPUS)
}

private fun toggleReturnAction(
    onDetailModeChange: (ScheduleDetailMode) -> Unit,
    expanded: Boolean,
    targets: List<HubScheduleEntry>,
) {
    onDetailModeChange(
        when {
            expanded -> ScheduleDetailMode.NONE
            // This mirrors returnModes above. With targets the panel opens on RETURN, and without
            // them it opens on RETURN_NOW, so the opening mode always has a segment.
            targets.isNotEmpty() -> ScheduleDetailMode.RETURN
            else -> ScheduleDetailMode.RETURN_NOW
        },
    )
}

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(
    state: MutableState<Boolean>,
    open: Boolean,
) {
    state.value = open
}

private fun onSegmentChange(
    onDetailModeChange: (ScheduleDetailMode) -> Unit,
    modes: List<ScheduleDetailMode>,
    index: Int,
) {
    // index comes from a segmented control built from labels of the same size as modes, so it
    // stays in range.
    onDetailModeChange(modes[index])
}

private fun selectMenuEntry(
    onTargetChange: (Int?) -> Unit,
    entry: HubScheduleEntry,
    menuExpanded: MutableState<Boolean>,
) {
    // The start minute becomes the new target and may be null. The menu is closed afterwards.
    onTargetChange(entry.startMinutes())
    setMenuOpen(menuExpanded, false)
}

private fun onChangeDepartureTime(
    context: Context,
    minutes: Int,
    onReturnStartMinuteChange: (Int) -> Unit,
    day: HubScheduleDay,
) {
    // The picker opens on the current departure minute and hands the chosen minute back unchanged.
    showTimePicker(
        context = context,
        initialMinutes = minutes,
        title = "大学を出発する時刻",
    ) { newMinutes -> onReturnStartMinuteChange(newMinutes) }
}
