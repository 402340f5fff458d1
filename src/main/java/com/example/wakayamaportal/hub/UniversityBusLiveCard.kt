/*
 * Shows a self-refreshing card of the coming buses from the university to 和歌山大学前 station.
 * UniversityBusLiveCard polls UniversityBusLiveRepository.load every 30 seconds on the IO
 * dispatcher. It keeps the latest snapshot, an error text and a loading flag in Compose state tied
 * to dateKey. Helper functions turn the effective current time into Tokyo minutes since midnight,
 * which go to the repository and to each departure's location label. busClock turns those minute
 * counts back into HH:mm.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.campusmap.CampusMapActivity
import com.example.wakayamaportal.transit.AndroidRoutePlanQuery
import com.example.wakayamaportal.transit.UniversityBusLiveRepository
import com.example.wakayamaportal.transit.UniversityBusLiveSnapshot
import com.example.wakayamaportal.transit.delayLabel
import com.example.wakayamaportal.transit.locationLabel
import com.example.wakayamaportal.ui.theme.semantic
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * A fixed zone makes both the minute-of-day and the feed clock use Tokyo time whatever the
 * device's zone is.
 */
private val TokyoZone: ZoneId = ZoneId.of("Asia/Tokyo")

/** 現在の東京時刻を「0時からの分数」で返す。 */
internal fun busNowMinute(): Int {
    val now = Instant.ofEpochMilli(effectiveNowMillis()).atZone(TokyoZone)
    // Seconds are dropped, so 13:45:59 in Tokyo gives 13 * 60 + 45 = 825.
    return now.hour * 60 + now.minute
}

/** 現在の日付キー。 */
internal fun busTodayKey(): String = formatScheduleDateKey(effectiveNowMillis())

/**
 * その経路が「大学前駅行き」かどうかを判定する。
 * 目的地が和歌山大学前駅の経路のみ true。
 */
internal fun AndroidRoutePlanQuery.usesUniversityStation(): Boolean =
    destinationStation.replace(" ", "").replace("　", "").removeSuffix("駅") == "和歌山大学前"

@Composable
internal fun UniversityBusLiveCard(
    dateKey: String,
    modifier: Modifier = Modifier
) {
    val theme = LocalHubTheme.current
    val context = LocalContext.current
    // These four states are keyed by dateKey, so a new date discards the old snapshot, error and
    // tick, and the progress bar shows again until the first load finishes.
    var snapshot by remember(dateKey) { mutableStateOf<UniversityBusLiveSnapshot?>(null) }
    var errorText by remember(dateKey) { mutableStateOf<String?>(null) }
    var loading by remember(dateKey) { mutableStateOf(false) }
    // This value is used only as a LaunchedEffect key. Incrementing it cancels the running loop,
    // including a pending delay, and starts a new loop that fetches at once.
    var refreshTick by remember(dateKey) { mutableIntStateOf(0) }
    // This state is not keyed by dateKey, but every poll overwrites it before loading.
    var nowMinute by remember { mutableIntStateOf(busNowMinute()) }

    // 30秒ごとに再取得する（エフェクトが取り消されるまで続く）
    LaunchedEffect(dateKey, refreshTick) {
        // The loop stops only when the effect is cancelled: when the card leaves composition or
        // when dateKey or refreshTick changes.
        while (true) {
            loading = true
            // nowMinute is refreshed just before the load, so the repository and the location
            // labels below work from the same minute.
            nowMinute = busNowMinute()
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    UniversityBusLiveRepository.load(context, dateKey, nowMinute)
                }
            }
            result.onSuccess {
                snapshot = it
                errorText = null
            }.onFailure {
                // On failure the previous snapshot is kept, so old departures stay visible under
                // the error text. The next successful poll clears the error.
                errorText = it.message ?: "バスの情報を取得できませんでした。"
            }
            loading = false
            delay(30_000)
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = "和歌山大学 → 和歌山大学前駅のバス",
                color = theme.primary,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold
            )
            // The feed timestamp is in epoch seconds and is shown as Tokyo HH:mm. It is null when
            // there is no snapshot yet or the feed gave no time, and then the plain subtitle is
            // used.
            val feedClock = snapshot?.feedTimestampSeconds?.let { ts ->
                val z = Instant.ofEpochSecond(ts).atZone(TokyoZone)
                String.format(Locale.ROOT, "%02d:%02d", z.hour, z.minute)
            }
            Text(
                text = if (feedClock != null) "いまの遅れと場所（${feedClock} 時点）" else "いまの遅れと場所",
                color = theme.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // The bar appears only on the first load. Later refreshes keep the old data on screen and
        // show progress only through the button label.
        if (loading && snapshot == null) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        errorText?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // A liveError is shown as a caution while the departures still render under it.
        snapshot?.let { live ->
            live.liveError?.let {
                Text(
                    text = it,
                    color = theme.semantic.caution,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (live.departures.isEmpty()) {
                Text(
                    text = "このあと大学前駅へ行くバスはありません。",
                    color = theme.muted,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            live.departures.forEachIndexed { index, departure ->
                if (index > 0) HorizontalDivider(color = theme.border)
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 発車時刻（2分以上の遅れなら予想時刻も併記）
                        val delayed = (departure.delayMinutes ?: 0) >= 2
                        // A null delayMinutes counts as 0. With a scheduled time of 600 and a
                        // delay of 3, this reads "10:00発 → 10:03ごろ" if the expected time is 603.
                        // With a delay of 1, only "10:00発" is shown.
                        val timeText = buildString {
                            append("${busClock(departure.scheduledDeparture)}発")
                            if (delayed) {
                                append(" → ${busClock(departure.expectedDeparture)}ごろ")
                            }
                        }
                        Text(
                            text = timeText,
                            color = theme.primary,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f)
                        )
                        val delayText = departure.delayLabel()
                        // A null label means no badge. The badge uses the caution colour at 2
                        // minutes or more and the positive colour below that.
                        if (delayText != null) {
                            Text(
                                text = delayText,
                                color = if (delayed) theme.semantic.caution else theme.semantic.positive,
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                    // The label uses the nowMinute from the last poll, so between polls it can lag
                    // by up to 30 seconds.
                    Text(
                        text = departure.locationLabel(nowMinute),
                        color = theme.muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = "大学前駅 ${busClock(departure.expectedArrival)}ごろ着",
                        color = theme.muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            AppAction(
                text = "地図でバスを見る",
                onClick = {
                    runCatching {
                        // Any exception from startActivity is caught and reported through
                        // errorText, which the next successful poll clears.
                        context.startActivity(CampusMapActivity.createBusLiveIntent(context))
                    }.onFailure { errorText = "地図を開けませんでした。" }
                },
                symbol = UiSymbol.University
            )
            // The button is disabled during a fetch, so a tap cannot cancel a load that is still
            // running.
            AppAction(
                text = if (loading) "更新中…" else "更新",
                onClick = { refreshTick += 1 },
                symbol = UiSymbol.Refresh,
                enabled = !loading
            )
        }
        Text(
            text = "遅れは和歌山バスの位置情報からの予測で、道路の混み具合で変わります。" +
                "出典：和歌山バス（CC BY 4.0）",
            color = theme.muted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/** 0時からの分数を「HH:mm」に。 */
private fun busClock(minute: Int): String {
    // The double modulo wraps values into one day: 1500 becomes 60, shown as "01:00", and -30
    // becomes 1410, shown as "23:30".
    val m = ((minute % 1440) + 1440) % 1440
    return String.format(Locale.ROOT, "%02d:%02d", m / 60, m % 60)
}
