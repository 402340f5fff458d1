/*
 * Shows a map sheet with live departures of the bus from the university to the Wakayama University
 * station, and turns the same departures into JSON for map markers. CampusBusLiveSheet is the
 * entry point. It switches between a one-line CollapsedBusBar and an expanded list of up to three
 * departures, and a vertical drag on the sheet toggles between the two through onToggleCollapsed.
 * The parent owns the collapsed flag, the selected trip, the snapshot and every callback, and this
 * code only reads them. toMapJson serializes each located departure for the map, and both the
 * sheet and toMapJson format clock times with mapBusClock from minutes since midnight.
 */
package com.example.wakayamaportal.campusmap

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.wakayamaportal.hub.AppIcon
import com.example.wakayamaportal.hub.LocalHubTheme
import com.example.wakayamaportal.hub.UiSymbol
import com.example.wakayamaportal.hub.seasideShadow
import com.example.wakayamaportal.transit.UniversityBusDeparture
import com.example.wakayamaportal.transit.UniversityBusLiveSnapshot
import com.example.wakayamaportal.transit.UniversityBusPhase
import com.example.wakayamaportal.transit.delayLabel
import com.example.wakayamaportal.transit.locationLabel
import com.example.wakayamaportal.ui.theme.DeskTitleBar
import com.example.wakayamaportal.ui.theme.DeskInk
import com.example.wakayamaportal.ui.theme.deskWindow
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.semantic
import com.example.wakayamaportal.ui.theme.pelbeNixShape

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun CampusBusLiveSheet(
    snapshot: UniversityBusLiveSnapshot?,
    error: String?,
    loading: Boolean,
    nowMinute: Int,
    selectedTripId: String?,
    collapsed: Boolean,
    onToggleCollapsed: () -> Unit,
    onSelect: (UniversityBusDeparture) -> Unit,
    onRefresh: () -> Unit,
    onDismiss: () -> Unit,
) {
    val cs = LocalHubTheme.current
    val desk = cs.isDesk
    val sheetShape = pelbeNixShape(16)
    val departures = snapshot?.departures
    // Converts the feed's epoch seconds to the local time in Asia/Tokyo as HH:mm. Locale.ROOT
    // keeps ASCII digits on any device locale. feedTime stays null when there is no snapshot or no
    // timestamp.
    val feedTime = snapshot?.feedTimestampSeconds?.let { seconds ->
        val zoned = Instant.ofEpochSecond(seconds)
            .atZone(ZoneId.of("Asia/Tokyo"))
        String.format(Locale.ROOT, "%02d:%02d", zoned.hour, zoned.minute)
    }
    // 下へのスワイプで縮小、上へのスワイプで展開する
    val swipeThreshold = with(LocalDensity.current) { 24.dp.toPx() }
    // A one-element array holds the running drag distance across drag callbacks without causing a
    // recomposition on each delta, and onDragStarted resets it to zero.
    val dragTotal = remember { floatArrayOf(0f) }
    // The drag lambdas are created once, so these wrappers let onDragStopped read the latest
    // collapsed flag and callback instead of the values from the first composition.
    val collapsedState = rememberUpdatedState(collapsed)
    val toggleState = rememberUpdatedState(onToggleCollapsed)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (desk) Modifier.deskWindow(4.dp)
                else Modifier
                    .seasideShadow(elevation = 8.dp, shape = sheetShape)
                    .clip(sheetShape)
                    .background(cs.surface.copy(alpha = 0.97f))
                    .border(BorderStroke(1.dp, cs.border), sheetShape)
            )
            .draggable(
                orientation = Orientation.Vertical,
                state = rememberDraggableState { dragTotal[0] += it },
                onDragStarted = { dragTotal[0] = 0f },
                onDragStopped = {
                    when {
                        // A positive total means a downward drag. Past the threshold it collapses
                        // an expanded sheet, and at a density of 2 the 24dp threshold is 48px, so
                        // a 60px drag down collapses it. Drags in the direction that matches the
                        // current state do nothing.
                        dragTotal[0] > swipeThreshold && !collapsedState.value -> toggleState.value()
                        dragTotal[0] < -swipeThreshold && collapsedState.value -> toggleState.value()
                    }
                },
            )
            .animateContentSize(),
    ) {
        if (collapsed) {
            // 縮小時は選択中の便（なければ先頭の便）だけを細い帯で表示する
            val topDeparture = departures?.let { list ->
                list.firstOrNull { it.tripId == selectedTripId } ?: list.firstOrNull()
            }
            // An error only changes the text while there is no snapshot at all. A loaded snapshot
            // with no departures falls to the "no more buses" text, because topDeparture is null
            // in that case too.
            val emptyText = when {
                snapshot == null && error != null -> "バスの情報を取得できませんでした"
                snapshot == null -> "バスの情報を読み込み中…"
                else -> "このあと大学前駅へ行くバスはありません"
            }
            CollapsedBusBar(
                departure = topDeparture,
                emptyText = emptyText,
                onExpand = onToggleCollapsed,
                onDismiss = onDismiss,
                tint = if (desk) DeskInk else cs.primary,
            )
        } else {
            // The desk theme puts the title and buttons in its own title bar. Other themes draw
            // the same title row inside the padded column below.
            if (desk) {
                DeskTitleBar(title = "大学 → 和歌山大学前駅のバス") {
                    SheetButtons(
                        loading = loading,
                        onRefresh = onRefresh,
                        onCollapse = onToggleCollapsed,
                        onDismiss = onDismiss,
                        tint = DeskInk,
                    )
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (!desk) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "大学 → 和歌山大学前駅のバス",
                            Modifier.weight(1f),
                            color = cs.primary,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        SheetButtons(
                            loading = loading,
                            onRefresh = onRefresh,
                            onCollapse = onToggleCollapsed,
                            onDismiss = onDismiss,
                            tint = cs.primary,
                        )
                    }
                }
                // The loading message replaces the timestamp only before the first snapshot
                // arrives. Later refreshes keep showing the last feed time.
                Text(
                    if (loading && snapshot == null) "バスの情報を読み込み中…"
                    else feedTime?.let { "$it 時点の位置と遅れ。15秒ごとに更新します。" }
                        ?: "15秒ごとに更新します。",
                    color = cs.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The request error and the snapshot's liveError are shown independently, so an
                // old snapshot can still appear under a fresh error.
                if (error != null) {
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                snapshot?.liveError?.let { liveError ->
                    Text(liveError, color = cs.semantic.caution, style = MaterialTheme.typography.bodySmall)
                }
                // The explicit == true tells an empty list apart from a null snapshot, which would
                // show nothing here.
                if (departures?.isEmpty() == true) {
                    Text("このあと大学前駅へ行くバスはありません。", color = cs.primary, style = MaterialTheme.typography.bodyMedium)
                }
                // Only the first three departures get rows, with a divider between neighbours.
                departures?.take(3)?.forEachIndexed { index, departure ->
                    if (index > 0) HorizontalDivider(color = cs.border)
                    // A row is clickable only when both coordinates are present, so onSelect is
                    // never called for a bus that has no position to show.
                    val hasLocation = departure.latitude != null && departure.longitude != null
                    val selected = departure.tripId == selectedTripId
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .then(if (selected) Modifier.background(cs.surfaceTint) else Modifier)
                            .then(
                                if (hasLocation) Modifier.clickable(role = Role.Button) { onSelect(departure) } else Modifier
                            )
                            .padding(horizontal = 6.dp, vertical = 5.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // A missing delay counts as zero. The expected time is appended only from
                        // two minutes on, so a departure scheduled at 490 with a delay of 3 reads
                        // "08:10発 → 08:13ごろ" if the expected time is 493.
                        val delayMinutes = departure.delayMinutes ?: 0
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                buildString {
                                    append("${mapBusClock(departure.scheduledDeparture)}発")
                                    if (delayMinutes >= 2) {
                                        append(" → ${mapBusClock(departure.expectedDeparture)}ごろ")
                                    }
                                },
                                Modifier.weight(1f),
                                color = cs.primary,
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The label colour uses the same two-minute rule: caution from 2
                            // minutes, positive below that.
                            departure.delayLabel()?.let { label ->
                                Text(
                                    label,
                                    color = if (delayMinutes >= 2) cs.semantic.caution else cs.semantic.positive,
                                    style = MaterialTheme.typography.labelLarge,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                        // The off-map note applies only to buses that have a position outside the
                        // map bounds. Buses without coordinates get no note.
                        val off = hasLocation && !isOnMap(departure)
                        Text(
                            departure.locationLabel(nowMinute) +
                                if (off) "（地図の範囲外）" else "",
                            color = cs.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Text(
                    "出典：和歌山バス（CC BY 4.0）。遅れは位置情報からの予測です。",
                    color = cs.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Single-line summary used when the sheet is collapsed. Tapping anywhere on the bar expands the
 * sheet, and the close button dismisses it.
 */
@Composable
private fun CollapsedBusBar(
    departure: UniversityBusDeparture?,
    emptyText: String,
    onExpand: () -> Unit,
    onDismiss: () -> Unit,
    tint: Color,
) {
    val cs = LocalHubTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                role = Role.Button,
                onClickLabel = "バスの一覧を開く",
                onClick = onExpand,
            )
            .padding(start = 12.dp, end = 6.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        PelbeNixTinyBadge("バス", true)
        if (departure == null) {
            Text(
                emptyText,
                Modifier.weight(1f),
                color = cs.muted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            val delayMinutes = departure.delayMinutes ?: 0
            Text(
                "${mapBusClock(departure.scheduledDeparture)}発",
                color = cs.primary,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // The badge appears only when the delay is known. A delay of 0 or 1 minute shows "定刻",
            // and 2 or more shows "+N分".
            departure.delayMinutes?.let { delay ->
                Text(
                    if (delayMinutes >= 2) "+${delay}分" else "定刻",
                    color = if (delayMinutes >= 2) cs.semantic.caution else cs.semantic.positive,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
            Text(
                shortLocationLabel(departure),
                Modifier.weight(1f),
                color = cs.muted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // ChevronRight rotated by -90 degrees points up for expanding. SheetButtons rotates it by
        // +90 degrees so it points down for collapsing.
        SheetIconButton(symbol = UiSymbol.ChevronRight, description = "バスの一覧を開く", rotation = -90f, tint = tint, onClick = onExpand)
        SheetIconButton(symbol = UiSymbol.Close, description = "バスの表示を閉じる", tint = tint, onClick = onDismiss)
    }
}

@Composable
private fun SheetButtons(
    loading: Boolean,
    onRefresh: () -> Unit,
    onCollapse: () -> Unit,
    onDismiss: () -> Unit,
    tint: Color,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // While loading, the refresh button is disabled and dimmed to 40% alpha, so repeated taps
        // cannot start overlapping refreshes.
        SheetIconButton(symbol = UiSymbol.Refresh, description = "バスの情報を更新", tint = tint.copy(alpha = if (loading) 0.4f else 1f), enabled = !loading, onClick = onRefresh)
        SheetIconButton(symbol = UiSymbol.ChevronRight, description = "バスの一覧を小さくする", rotation = 90f, tint = tint, onClick = onCollapse)
        SheetIconButton(symbol = UiSymbol.Close, description = "バスの表示を閉じる", tint = tint, onClick = onDismiss)
    }
}

@Composable
private fun SheetIconButton(
    symbol: UiSymbol,
    description: String,
    tint: Color,
    rotation: Float = 0f,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // A fixed 32dp touch target around a 16dp icon. The clickable box carries the content
    // description so screen readers announce the button itself.
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(RoundedCornerShape(6.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        AppIcon(
            symbol = symbol,
            modifier = Modifier
                .size(16.dp)
                .rotate(rotation),
            tint = tint,
        )
    }
}

/**
 * Compact location text for the collapsed bar. Because it is an expression, the when must cover
 * every phase.
 */
private fun shortLocationLabel(departure: UniversityBusDeparture): String = when (departure.phase) {
    UniversityBusPhase.AT_UNIVERSITY -> "大学のバス停にいます"
    UniversityBusPhase.APPROACHING -> when {
        // For an approaching bus, a non-blank nearby stop name wins over the stop count. The
        // generic text is used only when neither is available.
        !departure.nearStopName.isNullOrBlank() -> "「${departure.nearStopName}」付近"
        departure.stopsAway != null -> "大学まであと${departure.stopsAway}停留所"
        else -> "大学へ向かっています"
    }
    UniversityBusPhase.DEPARTED -> "大学を出ました"
    UniversityBusPhase.SCHEDULED -> "時刻表の時刻"
}

/** バスの位置が地図の表示範囲（大学周辺）に入っているか */
private fun isOnMap(departure: UniversityBusDeparture): Boolean {
    val latitude = departure.latitude ?: return false
    val longitude = departure.longitude ?: return false
    // Missing coordinates return false early. Otherwise both values must lie inside fixed
    // inclusive longitude and latitude ranges.
    return longitude in 135.134..135.166 && latitude in 34.251..34.287
}

/**
 * Builds a JSON array with one marker object per departure that has both coordinates, and skips
 * the rest. "selected" marks the selected trip, and "expanded" is true only when expandSelected is
 * also set. "tag" shows "+N分" for delays of 2 minutes or more and the scheduled clock otherwise.
 */
internal fun UniversityBusLiveSnapshot.toMapJson(selectedTripId: String?, expandSelected: Boolean = false): String {
    val array = JSONArray()
    departures.forEach { departure ->
        val latitude = departure.latitude ?: return@forEach
        val longitude = departure.longitude ?: return@forEach
        array.put(
            JSONObject()
                .put("id", departure.tripId)
                .put("lat", latitude)
                .put("lon", longitude)
                .put("label", "${mapBusClock(departure.scheduledDeparture)}発${departure.delayLabel()?.let { " $it" }.orEmpty()}")
                .put("tag", departure.delayMinutes?.takeIf { it >= 2 }?.let { "+${it}分" } ?: mapBusClock(departure.scheduledDeparture))
                .put("delayed", (departure.delayMinutes ?: 0) >= 2)
                .put("selected", departure.tripId == selectedTripId)
                .put("expanded", expandSelected && departure.tripId == selectedTripId)
                // ルート形状と路線上の位置が揃っていれば添える
                .also { marker ->
                    val shape = departure.routeShape
                    val along = departure.alongMeters
                    // The route shape and along distance are attached only together, and only when
                    // the shape has at least two points. Each point is written as a two-element
                    // array in the pair's order.
                    if (shape != null && shape.size >= 2 && along != null) {
                        val coords = JSONArray()
                        shape.forEach { coord -> coords.put(JSONArray().put(coord.first).put(coord.second)) }
                        marker.put("shape", coords)
                        marker.put("along", along)
                    }
                }
        )
    }
    return array.toString()
}

private fun mapBusClock(minutes: Int): String {
    // Wraps any minute value into the range 0 to 1439, negatives included: 1500 becomes 60
    // ("01:00") and -30 becomes 1410 ("23:30").
    val normalized = ((minutes % 1440) + 1440) % 1440
    return String.format(Locale.ROOT, "%02d:%02d", normalized / 60, normalized % 60)
}
