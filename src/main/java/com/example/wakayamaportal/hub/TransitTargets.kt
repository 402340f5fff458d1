/*
 * Chooses campus class entries from a schedule day and derives a journey time window in Tokyo time
 * from them. campusTransitTargets feeds selectedTransitTarget, defaultReturnMinute and
 * transitJourneyTiming. The last takes a base time from the day's date plus a minute, or from the
 * clock, then adds walk minutes from settings. Minutes count from midnight.
 */
package com.example.wakayamaportal.hub

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

val TransitZone: ZoneId = ZoneId.of("Asia/Tokyo")

/**
 * Keeps entries that have a start minute and pass the campus check, sorted by start; distinctBy
 * keeps one entry per start minute, so two classes at 540 yield one target.
 */
internal fun campusTransitTargets(day: HubScheduleDay): List<HubScheduleEntry> {
    return day.entries
        .filter { it.isCampusClassForTransit() && it.startMinutes() != null }
        .sortedBy { it.startMinutes() }
        .distinctBy { it.startMinutes() }
}

internal fun selectedTransitTarget(
    day: HubScheduleDay,
    startMinute: Int?,
): HubScheduleEntry? {
    val targets = campusTransitTargets(day)
    // Falls back to the earliest target when no start matches, including a null startMinute;
    // returns null only when the day has no targets.
    return targets.firstOrNull { it.startMinutes() == startMinute } ?: targets.firstOrNull()
}

internal fun HubScheduleDay.transitDate(): LocalDate? =
    runCatching { LocalDate.parse(dateKey.replace("-", ""), DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull()

internal fun LocalDateTime.transitDateKey(): String =
    toLocalDate().format(DateTimeFormatter.BASIC_ISO_DATE)

internal fun LocalDateTime.transitMinute(): Int = hour * 60 + minute

internal fun defaultReturnMinute(day: HubScheduleDay, nowMillis: Long): Int {
    val dayLastEnd = campusTransitTargets(day).mapNotNull { it.endMinutes() }.maxOrNull()
    if (dayLastEnd != null) return dayLastEnd
    val nowDateTime = Instant.ofEpochMilli(nowMillis).atZone(TransitZone)
    return nowDateTime.hour * 60 + nowDateTime.minute
}

internal fun transitJourneyTiming(
    day: HubScheduleDay,
    settings: TransitUserSettings,
    mode: ScheduleDetailMode,
    selectedStartMinute: Int?,
    nowMillis: Long,
    returnStartMinute: Int? = null,
): TransitJourneyTiming? {
    if (mode == ScheduleDetailMode.NONE) return null
    val toCampus = mode == ScheduleDetailMode.TO_CAMPUS
    val baseDateTime = if (mode == ScheduleDetailMode.RETURN_NOW) {
        Instant.ofEpochMilli(nowMillis).atZone(TransitZone).toLocalDateTime()
            .let { base ->
                // Round up to the next whole minute when seconds or nanos are present
                val shouldRoundUp = base.second > 0 || base.nano > 0
                val truncated = base.withSecond(0).withNano(0)
                if (shouldRoundUp) truncated.plusMinutes(1) else truncated
            }
    } else {
        val date = day.transitDate() ?: return null
        val journeyMinute = when (mode) {
            ScheduleDetailMode.TO_CAMPUS -> selectedTransitTarget(day, selectedStartMinute)
                ?.startMinutes()
                ?.minus(settings.safetyBufferMinutes)
            ScheduleDetailMode.RETURN -> campusTransitTargets(day)
                .mapNotNull { it.endMinutes() }
                .maxOrNull()
            ScheduleDetailMode.RETURN_AT -> returnStartMinute?.takeIf { it in 0..1439 }
            else -> null
        } ?: return null
        date.atStartOfDay().plusMinutes(journeyMinute.toLong())
    }
    // Toward campus the walk is negated, so the second time is earlier: base 08:50 with 20 walk
    // minutes gives 08:30; live walk values win over saved ones.
    val walkMinutes = if (toCampus) {
        -(settings.liveCampusWalkMinutes ?: settings.campusWalkMinutes)
    } else {
        settings.liveReturnWalkMinutes ?: settings.returnWalkMinutes
    }
    return TransitJourneyTiming(
        baseDateTime,
        baseDateTime.plusMinutes(walkMinutes.toLong()),
        toCampus,
    )
}
