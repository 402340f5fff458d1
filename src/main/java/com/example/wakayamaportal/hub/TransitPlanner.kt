/*
 * Turns raw transit data into what the hub screens show for trips to and from campus. The
 * recommendation builders read the user's settings and the day, get a journey timing, and pick
 * rows from weekday or holiday timetables by the station or campus date. The result is a
 * CampusTransitRecommendation that RecommendedTransitCard draws. Separately,
 * buildTransitTimelineNodes folds a list of route steps into station nodes joined by legs, merging
 * steps that stay at one station, and TransitRouteTimeline renders those nodes as a vertical rail
 * with clock labels. Times are handled throughout as minutes from midnight.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.transit.TransitRouteStep
import com.example.wakayamaportal.ui.theme.semantic
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max

/**
 * Card for one recommendation, with a layout that depends on isReturn. For a return trip the
 * campus-to-station text comes before the train rows, and the stations are swapped so the
 * university stop is the departure. For a trip to campus the walk text follows the route instead.
 */
@Composable
internal fun RecommendedTransitCard(recommendation: CampusTransitRecommendation) {
    val colors = LocalHubTheme.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "乗る電車",
                style = MaterialTheme.typography.titleSmall,
                color = colors.primary,
            )
            // Blank labels are skipped, so the header can be the title alone.
            if (recommendation.train.remainingLabel.isNotBlank()) {
                Text(
                    text = recommendation.train.remainingLabel,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.muted,
                )
            }
        }
        if (recommendation.isReturn) {
            Text(
                text = recommendation.campusLegText,
                style = MaterialTheme.typography.bodyMedium,
                color = colors.primary,
            )
        }
        // Two endpoint rows; only the second passes last = true, so no connecting line is drawn
        // below the arrival.
        Column {
            TransitTimeRow(
                time = recommendation.train.departureText,
                station = if (recommendation.isReturn) "和歌山大学前" else recommendation.homeStation,
                detail = "出発",
            )
            TransitTimeRow(
                time = recommendation.train.arrivalText,
                station = if (recommendation.isReturn) recommendation.homeStation else "和歌山大学前",
                detail = "到着",
                last = true,
            )
        }
        if (recommendation.train.routeText.isNotBlank()) {
            Text(
                text = recommendation.train.routeText,
                style = MaterialTheme.typography.bodyMedium,
                color = colors.muted,
            )
        }
        if (!recommendation.isReturn) {
            Text(
                text = recommendation.campusLegText,
                style = MaterialTheme.typography.bodyMedium,
                color = colors.primary,
            )
        }
        Text(
            text = recommendation.note,
            style = MaterialTheme.typography.bodySmall,
            color = colors.muted,
        )
    }
}

/**
 * Builds a comparison key, not display text, so different spellings of one stop match. Example:
 * "ＪＲ和歌山駅（東口）" folds to "JR和歌山駅（東口）", loses the parenthesised part, then loses the 駅 suffix, and
 * maps to "JR和歌山".
 */
internal fun canonicalTimelineStationKey(raw: String): String {
    // Drops spaces and folds full-width Latin letters to ASCII.
    val normalized = raw.trim()
        .filterNot { it == ' ' || it == '　' }
        .map { ch ->
            when (ch) {
                in 'Ａ'..'Ｚ' -> (ch.code - 0xFEE0).toChar()
                in 'ａ'..'ｚ' -> (ch.code - 0xFEE0).toChar()
                else -> ch
            }
        }
        .joinToString("")
    // Parenthesised parts are removed in either width, even mixed pairs. Each removeSuffix runs
    // once, in chain order; e.g. "和歌山駅バス停" loses 駅バス停 and becomes "和歌山".
    val withoutParens = normalized.replace(Regex("[（(][^）)]*[）)]"), "")
        .removeSuffix("駅西口")
        .removeSuffix("駅東口")
        .removeSuffix("駅南口")
        .removeSuffix("駅北口")
        .removeSuffix("駅バス停")
        .removeSuffix("バス停")
        .removeSuffix("駅")
    // Aliases collapse to one key. 和歌山市 is matched whole and is never reduced to 和歌山, so the two
    // stay distinct keys.
    return when (withoutParens) {
        "南海なんば", "難波", "なんば", "南海難波" -> "南海なんば"
        "和歌山", "JR和歌山" -> "JR和歌山"
        "和歌山市", "南海和歌山市" -> "和歌山市"
        else -> withoutParens
    }
}

private fun isSameTimelineStation(a: String, b: String): Boolean {
    val ka = canonicalTimelineStationKey(a)
    val kb = canonicalTimelineStationKey(b)
    // A blank key never matches, so two empty or space-only names are not treated as the same
    // station.
    return ka.isNotBlank() && ka == kb
}

/**
 * Display cleanup is lighter than the key: it keeps 駅 and parentheses, only strips bus-stop
 * suffixes, then renames a few aliases (the 難波 forms to なんば, 和歌山 to JR和歌山). If stripping leaves
 * nothing, as with a raw "バス停", the trimmed input is returned instead.
 */
private fun cleanTimelineStationDisplay(raw: String): String {
    val trimmed = raw.trim()
    val cleaned = trimmed
        .removeSuffix("駅バス停")
        .removeSuffix("バス停")
        .trim()
    return when (cleaned) {
        "南海なんば", "難波", "南海難波" -> "なんば"
        "和歌山" -> "JR和歌山"
        else -> cleaned.ifBlank { trimmed }
    }
}

/**
 * Chooses one display name for a merged node. Candidates are cleaned and blanks dropped; the first
 * one equal to JR和歌山 or なんば wins, else the first remaining one, so an earlier node's name keeps
 * priority. Example: ("", "和歌山", "和歌山駅") cleans to ["JR和歌山", "和歌山駅"] and returns JR和歌山. Returns an
 * empty string when every candidate is blank.
 */
private fun preferredTimelineStationName(vararg candidates: String): String {
    val cleaned = candidates
        .map(::cleanTimelineStationDisplay)
        .filter { it.isNotBlank() }
    if (cleaned.isEmpty()) return ""
    val canonical = cleaned.firstOrNull {
        it == "JR和歌山" || it == "なんば"
    }
    if (canonical != null) return canonical
    return cleaned.first()
}

/**
 * Labels the leg leaving a node. isTransferWalk marks walk and transfer legs; the timeline draws
 * these dashed, and they decide which time is dropped when a node's arrival equals its departure.
 */
private fun formatTimelineLeg(step: TransitRouteStep): TransitTimelineLeg {
    val mode = step.mode.lowercase()
    // A duration exists only when both times are present and arrival is strictly later; equal or
    // reversed times give null, so no "0分" label appears. Example: 600 to 612 gives 12.
    val dur = if (step.departureMinutes != null && step.arrivalMinutes != null &&
        step.arrivalMinutes > step.departureMinutes
    ) {
        step.arrivalMinutes - step.departureMinutes
    } else {
        null
    }
    // Mode is lowercased first, so "WALK" or "Bus" match. Any unrecognised mode, including trains,
    // takes the else branch.
    return when (mode) {
        "walk" -> {
            val raw = step.routeName.trim()
            // A route name that already mentions minutes wins over the computed duration, so the
            // feed's own text is not duplicated.
            val label = when {
                raw.contains("分") -> raw
                dur != null -> "徒歩（約${dur}分）"
                raw.isNotBlank() -> raw
                else -> "徒歩"
            }
            TransitTimelineLeg(label, isTransferWalk = true)
        }
        "bus" -> {
            val raw = step.routeName.trim()
            // Bus names without バス get a prefix; e.g. "大学線" becomes "バス · 大学線".
            val label = when {
                raw.isBlank() -> "和歌山バス"
                raw.contains("バス") -> raw
                else -> "バス · $raw"
            }
            TransitTimelineLeg(label, isTransferWalk = false)
        }
        "transfer" -> TransitTimelineLeg(
            if (dur != null) "乗換・移動（${dur}分）" else "乗換・移動",
            isTransferWalk = true,
        )
        else -> {
            val raw = step.routeName.trim()
            val via = step.trainType.trim()
            // Route name and train type are merged without repeating one inside the other.
            // Example: "南海本線" and "特急" give "南海本線 · 特急", while "特急" found inside "南海本線特急" keeps
            // just the longer text.
            val label = when {
                raw.isBlank() -> via
                via.isBlank() -> raw
                via.contains(raw) -> via
                raw.contains(via) -> raw
                else -> "$raw · $via"
            }
            TransitTimelineLeg(label.ifBlank { "移動" }, isTransferWalk = false)
        }
    }
}

/**
 * Builds the timeline in one pass over the steps, keeping a mutable node list whose last node is
 * the current station. Each step either merges into that node, or attaches an outgoing leg and
 * appends its destination. Example: walk home→A (600–610) then train A→B (615–650) yields home
 * (発600), A (着610, 発615) and B (着650), and A gets a 5-minute transfer.
 */
internal fun buildTransitTimelineNodes(steps: List<TransitRouteStep>): List<TransitTimelineNode> {
    if (steps.isEmpty()) return emptyList()
    val nodes = mutableListOf<MutableTimelineNode>()
    steps.forEachIndexed { index, step ->
        val zeroRide = step.mode.equals("transfer", ignoreCase = true) ||
            (step.mode.equals("walk", ignoreCase = true) && index in 1 until steps.lastIndex &&
                isSameTimelineStation(step.from, step.to))
        // Steps that stay at one station add no node or leg. This covers any transfer, and any
        // walk that is neither first nor last, whose from and to share a key. A transfer between
        // different stations fails the second test and falls through to the transfer branch; first
        // and last walks always become legs.
        if (zeroRide && isSameTimelineStation(step.from, step.to)) {
            val fromName = nodes.lastOrNull()?.station ?: ""
            val mergedName = preferredTimelineStationName(
                fromName,
                step.from,
                step.to,
            )
            // With no previous node, the merged station becomes the start and the step's departure
            // is recorded as its arrival. Otherwise the existing node is renamed and only a
            // missing arrival is filled.
            if (nodes.isEmpty()) {
                nodes.add(
                    MutableTimelineNode(
                        station = mergedName,
                        arrivalMinutes = step.departureMinutes,
                    ),
                )
            } else {
                nodes.last().station = mergedName
                if (nodes.last().arrivalMinutes == null) {
                    nodes.last().arrivalMinutes = step.departureMinutes
                }
            }
            // Only when the collapsed step ends the route does its arrival become the final node's
            // departure.
            if (index == steps.lastIndex && step.arrivalMinutes != null) {
                nodes.last().departureMinutes = step.arrivalMinutes
            }
            return@forEachIndexed
        }

        // A transfer between different stations links the current node to a new node by a transfer
        // leg. The new node carries an arrival only when this is the last step. It is flagged
        // arrivedByTransfer, so a later ride from it clears that arrival.
        if (step.mode.equals("transfer", ignoreCase = true)) {
            val fromName = cleanTimelineStationDisplay(step.from)
            val toName = cleanTimelineStationDisplay(step.to)
            // Reuse the last node when it is the transfer's origin; otherwise start a fresh node
            // departing at the transfer's departure.
            val current = if (nodes.isNotEmpty() && isSameTimelineStation(nodes.last().station, fromName)) {
                nodes.last().also {
                    it.station = preferredTimelineStationName(it.station, fromName)
                    if (it.arrivalMinutes == null) it.arrivalMinutes = step.departureMinutes
                }
            } else {
                MutableTimelineNode(
                    station = fromName,
                    departureMinutes = step.departureMinutes,
                ).also(nodes::add)
            }
            current.outgoingLeg = formatTimelineLeg(step)
            nodes.add(
                MutableTimelineNode(
                    station = toName,
                    arrivalMinutes = if (index == steps.lastIndex) {
                        step.arrivalMinutes
                    } else {
                        null
                    },
                    arrivedByTransfer = true,
                ),
            )
            return@forEachIndexed
        }

        // Ordinary ride or walk between stations.
        val fromName = cleanTimelineStationDisplay(step.from)
        val toName = cleanTimelineStationDisplay(step.to)
        val current = when {
            nodes.isEmpty() -> {
                MutableTimelineNode(station = fromName, departureMinutes = step.departureMinutes)
                    .also(nodes::add)
            }
            // Continuing from the station just reached: keep the node, take this step's departure,
            // and drop an arrival that came only from a transfer.
            isSameTimelineStation(nodes.last().station, fromName) -> {
                nodes.last().also {
                    it.station = preferredTimelineStationName(it.station, fromName)
                    if (it.arrivedByTransfer) it.arrivalMinutes = null
                    it.departureMinutes = step.departureMinutes
                }
            }
            else -> {
                // A gap between the previous destination and this origin gets a synthetic transfer
                // leg and a new origin node. The wait is this departure minus the previous arrival
                // when that is positive; e.g. arriving at 610 and leaving at 622 labels
                // 乗換・移動（12分）.
                val previous = nodes.last()
                val waitMin = if (previous.arrivalMinutes != null && step.departureMinutes != null &&
                    step.departureMinutes > previous.arrivalMinutes!!
                ) {
                    step.departureMinutes - previous.arrivalMinutes!!
                } else {
                    null
                }
                previous.outgoingLeg = TransitTimelineLeg(
                    label = if (waitMin != null) {
                        "乗換・移動（${waitMin}分）"
                    } else {
                        "乗換・移動"
                    },
                    isTransferWalk = true,
                )
                MutableTimelineNode(
                    station = fromName,
                    departureMinutes = step.departureMinutes,
                    arrivedByTransfer = true,
                ).also(nodes::add)
            }
        }
        current.outgoingLeg = formatTimelineLeg(step)
        // When a node's arrival equals its departure the two times would repeat, so one is
        // dropped. Before a walk or transfer leg the arrival is kept; before a ride the departure
        // is kept.
        if (current.arrivalMinutes != null &&
            current.departureMinutes != null &&
            current.arrivalMinutes == current.departureMinutes
        ) {
            if (current.outgoingLeg?.isTransferWalk == true) {
                current.departureMinutes = null
            } else {
                current.arrivalMinutes = null
            }
        }
        // The destination always becomes the new last node; the next step either continues from it
        // or adds a transfer.
        nodes.add(
            MutableTimelineNode(
                station = toName,
                arrivalMinutes = step.arrivalMinutes,
            ),
        )
    }
    // Freezes the nodes. Transfer minutes are set only at interior nodes, and only when departure
    // is strictly after arrival; e.g. arrival 610 and departure 615 give 5.
    return nodes.mapIndexed { index, node ->
        val transferMinutes = if (
            index in 1 until nodes.lastIndex &&
            node.arrivalMinutes != null &&
            node.departureMinutes != null &&
            node.departureMinutes!! > node.arrivalMinutes!!
        ) {
            node.departureMinutes!! - node.arrivalMinutes!!
        } else {
            null
        }
        TransitTimelineNode(
            station = node.station,
            arrivalMinutes = node.arrivalMinutes,
            departureMinutes = node.departureMinutes,
            transferMinutes = transferMinutes,
            outgoingLeg = node.outgoingLeg,
        )
    }
}

@Composable
internal fun TransitRouteTimeline(steps: List<TransitRouteStep>) {
    // Keyed on steps, so the nodes are rebuilt only when a different step list is passed.
    val nodes = remember(steps) { buildTransitTimelineNodes(steps) }
    Column {
        nodes.forEachIndexed { index, node ->
            TransitTimelineNodeRow(
                node = node,
                isEndpoint = index == 0 || index == nodes.lastIndex,
                last = index == nodes.lastIndex,
            )
        }
    }
}

/**
 * One timeline row, made of three parts. The clock column shows the node's times, the rail shows
 * its dot and the line to the next node, and the text column shows the station, transfer time and
 * outgoing leg label.
 */
@Composable
private fun TransitTimelineNodeRow(
    node: TransitTimelineNode,
    isEndpoint: Boolean,
    last: Boolean,
) {
    val colors = LocalHubTheme.current
    val timeColumnWidth = 68.dp
    val outgoingLeg = node.outgoingLeg
    // The line below a node stands for its outgoing leg, so the leg sets its style: dashed and
    // muted for walks and transfers, solid info color otherwise.
    val isTransferLeg = outgoingLeg?.isTransferWalk == true
    val infoColor = colors.semantic.info
    val surfaceColor = colors.surface
    val lineColor = if (isTransferLeg) {
        colors.muted.copy(alpha = 0.5f)
    } else {
        colors.semantic.info.copy(alpha = 0.35f)
    }

    // IntrinsicSize.Min lets the rail box fill the row's height, which the text column sets, so
    // the line spans the whole row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier
                .widthIn(min = timeColumnWidth)
                .padding(top = 1.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            // With both times, the arrival is shown muted above an emphasized departure. A single
            // time is emphasized. With neither, a placeholder keeps the column's look.
            when {
                node.arrivalMinutes != null && node.departureMinutes != null -> {
                    TimelineClockLabel(
                        minute = node.arrivalMinutes,
                        suffix = "着",
                        emphasized = false,
                        primaryColor = colors.primary,
                        mutedColor = colors.muted,
                    )
                    TimelineClockLabel(
                        minute = node.departureMinutes,
                        suffix = "発",
                        emphasized = true,
                        primaryColor = colors.primary,
                        mutedColor = colors.muted,
                    )
                }
                node.departureMinutes != null -> {
                    TimelineClockLabel(
                        minute = node.departureMinutes,
                        suffix = "発",
                        emphasized = true,
                        primaryColor = colors.primary,
                        mutedColor = colors.muted,
                    )
                }
                node.arrivalMinutes != null -> {
                    TimelineClockLabel(
                        minute = node.arrivalMinutes,
                        suffix = "着",
                        emphasized = true,
                        primaryColor = colors.primary,
                        mutedColor = colors.muted,
                    )
                }
                else -> {
                    Text(
                        text = "--:--",
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.muted,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
        Box(
            modifier = Modifier
                .width(12.dp)
                .fillMaxHeight()
                .drawBehind {
                    // The dot sits 11dp down, near the first text line. The line starts below this
                    // dot and ends at size.height plus that offset minus the radius. That point
                    // lies inside the next row, just above its dot, which relies on rows being
                    // stacked with no spacing, as TransitRouteTimeline does.
                    val timeBlockHeight = 11.dp.toPx()
                    val dotRadius = 4.dp.toPx()
                    val centerX = size.width / 2f
                    if (!last) {
                        drawLine(
                            color = lineColor,
                            start = Offset(centerX, timeBlockHeight + dotRadius),
                            end = Offset(centerX, size.height + timeBlockHeight - dotRadius),
                            strokeWidth = if (isTransferLeg) 1.5.dp.toPx() else 2.dp.toPx(),
                            pathEffect = if (isTransferLeg) {
                                PathEffect.dashPathEffect(
                                    floatArrayOf(4.dp.toPx(), 4.dp.toPx()),
                                    0f,
                                )
                            } else {
                                null
                            },
                        )
                    }
                    // Endpoints get a filled dot. Interior stops get a ring, drawn as a
                    // surface-colored fill under a stroke so it reads as hollow.
                    if (isEndpoint) {
                        drawCircle(
                            color = infoColor,
                            radius = dotRadius,
                            center = Offset(centerX, timeBlockHeight),
                        )
                    } else {
                        drawCircle(
                            color = surfaceColor,
                            radius = dotRadius,
                            center = Offset(centerX, timeBlockHeight),
                        )
                        drawCircle(
                            color = infoColor,
                            radius = dotRadius,
                            center = Offset(centerX, timeBlockHeight),
                            style = Stroke(width = 2.dp.toPx()),
                        )
                    }
                },
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(bottom = if (last) 0.dp else 14.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = node.station,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                color = colors.primary,
            )
            // Null or zero transfer minutes show nothing.
            if ((node.transferMinutes ?: 0) > 0) {
                Text(
                    text = "乗換 ${node.transferMinutes}分",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.muted,
                )
            }
            outgoingLeg?.let { leg ->
                Text(
                    text = leg.label,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.muted,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}

/**
 * Renders a clock time and a small muted suffix in one Text, so they share a baseline.
 * Non-emphasized times use 72% alpha and normal weight.
 */
@Composable
private fun TimelineClockLabel(
    minute: Int,
    suffix: String,
    emphasized: Boolean,
    primaryColor: Color,
    mutedColor: Color,
) {
    val time = transitTimelineClock(minute)
    val timeColor = if (emphasized) {
        primaryColor
    } else {
        primaryColor.copy(alpha = 0.72f)
    }
    val timeWeight = if (emphasized) {
        FontWeight.SemiBold
    } else {
        FontWeight.Normal
    }
    Text(
        text = buildAnnotatedString {
            withStyle(
                SpanStyle(
                    color = timeColor,
                    fontWeight = timeWeight,
                ),
            ) {
                append(time)
            }
            withStyle(
                SpanStyle(
                    color = mutedColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Normal,
                ),
            ) {
                append(suffix)
            }
        },
        style = MaterialTheme.typography.titleSmall,
        softWrap = false,
        maxLines = 1,
    )
}

/**
 * Converts minutes past midnight to HH:MM. Values past a day keep counting hours, e.g. 1510 gives
 * "25:10". Locale.ROOT keeps ASCII digits.
 */
private fun transitTimelineClock(minute: Int): String =
    String.format(Locale.ROOT, "%02d:%02d", minute / 60, minute % 60)

/**
 * Simpler endpoint row used by RecommendedTransitCard, with a fixed dot and a thin border-colored
 * line.
 */
@Composable
private fun TransitTimeRow(
    time: String,
    station: String,
    detail: String,
    last: Boolean = false,
) {
    val colors = LocalHubTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = time,
            style = MaterialTheme.typography.titleSmall,
            color = colors.primary,
            modifier = Modifier
                .widthIn(min = 60.dp)
                .padding(top = 1.dp),
        )
        // drawBehind comes before padding in the chain, so the line is drawn over the full box
        // while the dot child is pushed 9dp down. The line runs from 12dp to 12dp past the row's
        // bottom, into the next row.
        Box(
            modifier = Modifier
                .width(8.dp)
                .fillMaxHeight()
                .drawBehind {
                    if (!last) {
                        val centerX = size.width / 2f
                        drawLine(
                            color = colors.border,
                            start = Offset(centerX, 12.dp.toPx()),
                            end = Offset(centerX, size.height + 12.dp.toPx()),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }
                }
                .padding(top = 9.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(colors.semantic.info, CircleShape),
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(bottom = if (last) 0.dp else 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = station,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                color = colors.primary,
            )
            Text(
                text = detail,
                style = MaterialTheme.typography.bodySmall,
                color = colors.muted,
            )
        }
    }
}

/**
 * Lists trains toward campus that reach the station in time, latest departure first. Returns empty
 * when transit is disabled or no timing exists.
 */
internal fun campusTransitDepartures(
    nowMillis: Long,
    day: HubScheduleDay,
    settings: TransitUserSettings,
    selectedStartMinute: Int? = null,
): List<TransitDeparture> {
    if (!settings.enabled) return emptyList()
    val timing = transitJourneyTiming(
        day = day,
        settings = settings,
        mode = ScheduleDetailMode.TO_CAMPUS,
        selectedStartMinute = selectedStartMinute,
        nowMillis = nowMillis,
    ) ?: return emptyList()
    // The weekday or holiday table is chosen by the date of the station time, taken at its start
    // of day in Tokyo, not by the current date.
    val stationCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).apply {
        timeInMillis = timing.stationTime.toLocalDate().atStartOfDay(TransitZone).toInstant().toEpochMilli()
    }
    val service = if (stationCal.isHolidayService()) settings.toCampus.holiday else settings.toCampus.weekday
    // Rows are sorted by latest departure first, with ties broken by earliest arrival. distinctBy
    // then keeps the first row for each departure, so a duplicate departure keeps its earliest
    // arrival. Example with station time 08:55: rows 08:25→08:55, 08:25→08:50 and 08:10→08:40 give
    // [08:25→08:50, 08:10→08:40].
    return service
        .mapNotNull { row ->
            val dep = row.departureText.toDayMinute() ?: return@mapNotNull null
            val arr = row.arrivalText.toDayMinute() ?: return@mapNotNull null
            // Keeps only rows with parseable times, a departure within the same day, an arrival
            // not before the departure, and an arrival no later than the required station time.
            if (dep !in 0 until 24 * 60 || arr < dep || arr > timing.stationTime.transitMinute()) return@mapNotNull null
            TransitDeparture(
                label = settings.toCampus.label,
                departureText = row.departureText,
                arrivalText = row.arrivalText,
                routeText = row.routeText,
                remainingLabel = "目安",
            )
        }
        .sortedWith(
            compareByDescending<TransitDeparture> { it.departureText.toDayMinute() }
                .thenBy { it.arrivalText.toDayMinute() },
        )
        .distinctBy { it.departureText.toDayMinute() }
}

/**
 * Builds the to-campus card from the day's selected class. earlierCount steps back through the
 * latest-first departures: 0 is the latest train that still arrives in time, 1 is the one before
 * it. Returns null without a target, a timing, or a train at that index. That last case also
 * covers disabled transit, because the departure list is then empty.
 */
internal fun buildCampusTransitRecommendation(
    nowMillis: Long,
    day: HubScheduleDay,
    settings: TransitUserSettings,
    selectedStartMinute: Int? = null,
    earlierCount: Int = 0,
): CampusTransitRecommendation? {
    val target = selectedTransitTarget(day, selectedStartMinute) ?: return null
    val timing = transitJourneyTiming(
        day = day,
        settings = settings,
        mode = ScheduleDetailMode.TO_CAMPUS,
        selectedStartMinute = selectedStartMinute,
        nowMillis = nowMillis,
    ) ?: return null
    val departures = campusTransitDepartures(nowMillis, day, settings, selectedStartMinute)
    val pickedIndex = earlierCount.coerceAtLeast(0)
    val picked = departures.getOrNull(pickedIndex) ?: return null
    // requireNotNull throws if the target has no start time.
    val start = requireNotNull(target.startMinutes())
    // A live walk estimate overrides the configured one.
    val campusWalk = settings.liveCampusWalkMinutes ?: settings.campusWalkMinutes
    // Cannot be null, because campusTransitDepartures drops rows whose arrival fails to parse.
    val stationArrival = requireNotNull(picked.arrivalText.toDayMinute())
    val stationDayMillis = timing.stationTime.toLocalDate().atStartOfDay(TransitZone).toInstant().toEpochMilli()
    // Takes the earliest-departing campus bus that leaves at or after the train reaches the
    // station and arrives no later than 4 minutes before the campus time.
    val lastBus = firstDepartureBetween(
        service = CampusBusWeekday,
        earliestMinute = stationArrival,
        latestMinute = timing.campusTime.transitMinute() - 4,
        nowMillis = nowMillis,
        serviceMillis = stationDayMillis,
    )
    val arrivalByWalk = stationArrival + campusWalk
    val busText = if (lastBus != null) {
        "バス: 駅発 ${lastBus.departureText} → 大学 ${lastBus.arrivalText}"
    } else {
        // Without a bus, the note gives the slack between the walking arrival and the class start,
        // floored at 0. Example: a train arrival at 530 plus a 15-minute walk is 545; a class at
        // 555 leaves 10.
        val buffer = start - arrivalByWalk
        "徒歩${campusWalk}分で見ています。余裕${buffer.coerceAtLeast(0)}分"
    }
    // The home departure time is added only for the nankai_direct access mode with a positive
    // walk. Example: a 505 departure and a 12-minute walk give 493, floored at 0.
    val homeDeparture = picked.departureText.toDayMinute()
    val homeLabel = if (
        homeDeparture != null &&
        settings.accessMode == "nankai_direct" &&
        settings.homeStationWalkMinutes > 0
    ) {
        "自宅は${formatClockMinutes((homeDeparture - settings.homeStationWalkMinutes).coerceAtLeast(0))}頃出発"
    } else {
        null
    }
    // When the train falls on a different date than the campus time, the note names the train's
    // date.
    val testDateLabel = run {
        val stationDate = timing.stationTime.toLocalDate()
        val campusDate = timing.campusTime.toLocalDate()
        if (stationDate != campusDate) {
            "${stationDate.monthValue}月${stationDate.dayOfMonth}日の電車"
        } else {
            null
        }
    }
    // Missing parts are dropped and the rest are joined with " / ".
    val note = listOfNotNull(
        testDateLabel,
        homeLabel,
        busText,
        settings.liveWalkHint,
    ).joinToString(" / ")
    // earlierAvailable is true while entries remain after the picked index. Since the list runs latest
    // first, those entries depart earlier.
    return CampusTransitRecommendation(
        targetLabel = "${target.periodLabel()} ${target.title}",
        train = picked,
        homeStation = settings.homeStation,
        campusLegText = "駅から徒歩なら ${formatClockMinutes(arrivalByWalk)} 頃に大学到着",
        note = note,
        earlierAvailable = pickedIndex < departures.lastIndex,
    )
}

/**
 * Return card after the day's last class. The class with the latest end is used only for its
 * period label and as a gate: the result is null when no class has an end time. Timing and trains
 * come from RETURN mode.
 */
internal fun buildReturnTransitRecommendation(
    nowMillis: Long,
    day: HubScheduleDay,
    settings: TransitUserSettings,
): CampusTransitRecommendation? {
    val target = campusTransitTargets(day)
        .filter { it.endMinutes() != null }
        .maxByOrNull { it.endMinutes()!! }
        ?: return null
    val base = buildReturnDepartureRecommendation(
        nowMillis = nowMillis,
        day = day,
        settings = settings,
        mode = ScheduleDetailMode.RETURN,
        departureMinute = null,
        label = "${target.periodLabel()}後",
    ) ?: return null
    return base
}

/**
 * Return trip starting now, built from an empty day and a fixed label.
 */
internal fun buildReturnNowRecommendation(
    nowMillis: Long,
    settings: TransitUserSettings,
): CampusTransitRecommendation? = buildReturnDepartureRecommendation(
    nowMillis = nowMillis,
    day = HubScheduleDay("", ""),
    settings = settings,
    mode = ScheduleDetailMode.RETURN_NOW,
    departureMinute = null,
    label = "今から帰る",
)

/**
 * Return trip leaving campus at departureMinute; the label embeds that time.
 */
internal fun buildReturnAtRecommendation(
    nowMillis: Long,
    day: HubScheduleDay,
    settings: TransitUserSettings,
    departureMinute: Int,
): CampusTransitRecommendation? = buildReturnDepartureRecommendation(
    nowMillis = nowMillis,
    day = day,
    settings = settings,
    mode = ScheduleDetailMode.RETURN_AT,
    departureMinute = departureMinute,
    label = "${formatClockMinutes(departureMinute)}に大学を出発",
)

/**
 * Shared return builder. It gets the timing for the mode, then picks the first train from the
 * station at or after the station time and the first return bus at or after the campus time. Each
 * uses its own date's weekday or holiday table and ignores the current clock. Returns null when
 * transit is disabled, timing is missing, or no train qualifies; a missing bus only switches the
 * note to the walk time.
 */
private fun buildReturnDepartureRecommendation(
    nowMillis: Long,
    day: HubScheduleDay,
    settings: TransitUserSettings,
    mode: ScheduleDetailMode,
    departureMinute: Int?,
    label: String,
): CampusTransitRecommendation? {
    if (!settings.enabled) return null
    val timing = transitJourneyTiming(
        day,
        settings,
        mode,
        null,
        nowMillis,
        departureMinute,
    ) ?: return null
    val stationDayMillis = timing.stationTime.toLocalDate().atStartOfDay(TransitZone).toInstant().toEpochMilli()
    val campusDayMillis = timing.campusTime.toLocalDate().atStartOfDay(TransitZone).toInstant().toEpochMilli()
    val train = firstDepartureAfter(
        service = settings.fromCampus,
        earliestMinute = timing.stationTime.transitMinute(),
        nowMillis = nowMillis,
        filterByNow = false,
        serviceMillis = stationDayMillis,
    ) ?: return null
    val buses = firstDepartureAfter(
        service = CampusReturnBus,
        earliestMinute = timing.campusTime.transitMinute(),
        nowMillis = nowMillis,
        filterByNow = false,
        serviceMillis = campusDayMillis,
    )
    // Empty when both legs fall on one date. Otherwise the station's month and day are printed,
    // with a trailing space so they join the clock text.
    val stationDateLabel = if (
        timing.stationTime.toLocalDate() != timing.campusTime.toLocalDate()
    ) {
        "${timing.stationTime.monthValue}月${timing.stationTime.dayOfMonth}日 "
    } else {
        ""
    }
    // A live walk estimate overrides the configured one.
    val walk = settings.liveReturnWalkMinutes ?: settings.returnWalkMinutes
    val homeStation = settings.homeStation
    val stationReached = "駅へ ${stationDateLabel}${formatClockMinutes(timing.stationTime.transitMinute())} 頃"
    val transitLabel = if (buses != null) {
        "バス: 大学発 ${buses.departureText} → 駅 ${buses.arrivalText}"
    } else {
        "徒歩${walk}分で見ています。"
    }
    // isReturn makes RecommendedTransitCard swap the endpoint stations and show campusLegText
    // first.
    return CampusTransitRecommendation(
        targetLabel = label,
        train = train,
        homeStation = homeStation,
        campusLegText = stationReached,
        note = transitLabel,
        isReturn = true,
    )
}

/**
 * Returns the earliest departure at or after a bound, from the table for serviceMillis's date.
 * With filterByNow, the bound is raised to the current Tokyo minute and the label counts minutes
 * to departure; e.g. now 1010 and a 1015 train give 5分後. Without it, the label is 目安.
 */
private fun firstDepartureAfter(
    service: TransitService,
    earliestMinute: Int,
    nowMillis: Long,
    filterByNow: Boolean = true,
    serviceMillis: Long = nowMillis,
): TransitDeparture? {
    val nowCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).apply { timeInMillis = nowMillis }
    val serviceCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).apply { timeInMillis = serviceMillis }
    val nowMinute = nowCal.get(Calendar.HOUR_OF_DAY) * 60 + nowCal.get(Calendar.MINUTE)
    val rows = if (serviceCal.isHolidayService()) service.holiday else service.weekday
    val notBefore = if (filterByNow) max(earliestMinute, nowMinute) else earliestMinute
    return rows
        .mapNotNull { row ->
            val dep = row.departureText.toDayMinute() ?: return@mapNotNull null
            val arr = row.arrivalText.toDayMinute() ?: return@mapNotNull null
            // Departure and arrival minutes up to 1799 are accepted, so values past 24:00 stay
            // usable; a row that arrives before it departs is dropped.
            if (dep < notBefore || dep !in 0 until 30 * 60 || dep > arr || arr !in 0 until 30 * 60) {
                return@mapNotNull null
            }
            TransitDeparture(
                label = service.label,
                departureText = row.departureText,
                arrivalText = row.arrivalText,
                routeText = row.routeText,
                remainingLabel = if (filterByNow) "${dep - nowMinute}分後" else "目安",
            )
        }
        .minByOrNull { it.departureText.toDayMinute() ?: Int.MAX_VALUE }
}

/**
 * Returns the earliest departure that leaves at or after earliestMinute and arrives by
 * latestMinute. Unlike firstDepartureAfter, it ignores the current clock, applies no range check
 * and leaves the label empty.
 */
private fun firstDepartureBetween(
    service: TransitService,
    earliestMinute: Int,
    latestMinute: Int,
    nowMillis: Long,
    serviceMillis: Long = nowMillis,
): TransitDeparture? {
    val serviceCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).apply { timeInMillis = serviceMillis }
    val rows = if (serviceCal.isHolidayService()) service.holiday else service.weekday
    return rows
        .mapNotNull { row ->
            val dep = row.departureText.toDayMinute() ?: return@mapNotNull null
            val arr = row.arrivalText.toDayMinute() ?: return@mapNotNull null
            if (dep < earliestMinute || arr > latestMinute) return@mapNotNull null
            TransitDeparture(
                label = service.label,
                departureText = row.departureText,
                arrivalText = row.arrivalText,
                routeText = row.routeText,
                remainingLabel = "",
            )
        }
        .minByOrNull { it.departureText.toDayMinute() ?: Int.MAX_VALUE }
}
