/*
 * Turns stored schedule days and entries into the Japanese text the hub screen shows: subtitles,
 * saved-day counts, time stamps, period labels, time ranges and a countdown. Entry times come from
 * "H:mm" text first, then from a fixed per-period timetable. That same resolution through
 * startMinutes and endMinutes feeds currentOrNextPeriod, countdownText, summaryTimeWindow and
 * timeRangeLabel. Current time is always read through effectiveNowMillis. Holiday names come from
 * entries whose text mentions a holiday, otherwise from a calendar computed from the date key,
 * including substitute and citizens' holidays.
 */
package com.example.wakayamaportal.hub

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The first matching case wins: a today with entries beats any stored day, and no entries at all
 * yields loading instructions. Unlike scheduleSavedStatus, placeholder entries such as "予定なし"
 * count as content here.
 */
fun scheduleSubtitle(days: List<HubScheduleDay>): String {
    val todayHasMobile = days.any { it.isToday && it.entries.isNotEmpty() }
    val storedCount = days.count { it.entries.isNotEmpty() }

    return when {
        todayHasMobile -> "今日を含む1週間分の授業と予定を確認できます。"
        storedCount > 0 -> "保存済みの1週間データから予定を表示しています。"
        else -> "「その他」→「同期・通学」→「スケジュール同期」で2か月分の予定を読み込んでください。"
    }
}

private val DateLabelFormatter = SimpleDateFormat("M/d HH:mm", Locale.JAPAN)
/**
 * Produces eight-digit keys such as 20240501; pinning the zone keeps each key on the Tokyo
 * calendar day whatever the device zone is.
 */
private val ScheduleDateKeyFormatter = SimpleDateFormat("yyyyMMdd", Locale.JAPAN).apply {
    timeZone = TimeZone.getTimeZone("Asia/Tokyo")
}

/**
 * Matched as substrings of title and location by isHolidayScheduleEntry.
 */
private val KnownJapaneseHolidayNames = listOf(
    "元日",
    "成人の日",
    "建国記念の日",
    "天皇誕生日",
    "春分の日",
    "昭和の日",
    "憲法記念日",
    "みどりの日",
    "こどもの日",
    "海の日",
    "山の日",
    "敬老の日",
    "秋分の日",
    "スポーツの日",
    "文化の日",
    "勤労感謝の日",
    "振替休日",
    "国民の休日",
)

fun formatDueMoment(millis: Long?): String {
    if (millis == null) return "未設定"
    return DateLabelFormatter.format(Date(millis))
}

fun formatSyncMoment(millis: Long?): String {
    if (millis == null) return "未実行"
    return DateLabelFormatter.format(Date(millis))
}

fun scheduleSavedStatus(days: List<HubScheduleDay>): String {
    // Only non-placeholder entries count, so a day holding nothing but "予定はありません" reads as
    // unsaved.
    val storedDays = days.count { it.entries.filterDisplayScheduleEntries().isNotEmpty() }
    return if (storedDays > 0) "${storedDays}日分" else "未保存"
}

/**
 * Entries whose start or end cannot be resolved are dropped before sorting. Example: at 10:00
 * (600) with period 1 (550–640) and period 2 (650–740), period 1 is in progress and is returned;
 * at 12:30 (750) nothing matches and the result is null.
 */
fun currentOrNextPeriod(entries: List<HubScheduleEntry>): HubScheduleEntry? {
    val nowMin = currentMinutesOfDay()
    val spans = entries.mapNotNull { entry ->
        val startMin = entry.startMinutes() ?: return@mapNotNull null
        val endMin = entry.endMinutes() ?: return@mapNotNull null
        Triple(entry, startMin, endMin)
    }.sortedBy { (_, startMin) -> startMin }

    // First entry that has not started yet or is still in progress
    return spans.firstOrNull { (_, startMin, endMin) ->
        startMin >= nowMin || nowMin in startMin until endMin
    }?.first
}

/**
 * A numeric period wins over free text, so an entry with both shows e.g. "2限".
 */
fun HubScheduleEntry.periodLabel(): String = when {
    period != null -> "${period}限"
    startTimeText.isNotBlank() -> startTimeText
    else -> "予定"
}

fun HubScheduleEntry.timeRangeLabel(): String {
    // Explicit text wins, and blank text falls back to the timetable; unknown periods give "".
    // Example: period 3 with no texts gives "13:10 - 14:40".
    val start = startTimeText.ifBlank { period?.let { periodStartMinutes(it)?.let(::formatClockMinutes) }.orEmpty() }
    val end = endTimeText.ifBlank { period?.let { periodEndMinutes(it)?.let(::formatClockMinutes) }.orEmpty() }
    return if (start.isNotBlank() && end.isNotBlank()) "$start - $end" else ""
}

/**
 * Takes the earliest start and latest end across all resolvable entries, even when they come from
 * different entries; null when none resolve.
 */
fun List<HubScheduleEntry>.summaryTimeWindow(): Pair<String, String>? {
    val spans = mapNotNull { entry ->
        val startMin = entry.startMinutes() ?: return@mapNotNull null
        val endMin = entry.endMinutes() ?: return@mapNotNull null
        startMin to endMin
    }
    if (spans.isEmpty()) return null
    val minStart = spans.minOf { (startMin, _) -> startMin }
    val maxEnd = spans.maxOf { (_, endMin) -> endMin }
    return formatClockMinutes(minStart) to formatClockMinutes(maxEnd)
}

fun countdownText(entries: List<HubScheduleEntry>): String? {
    val nowMin = currentMinutesOfDay()
    val spans = entries.mapNotNull { entry ->
        val startMin = entry.startMinutes() ?: return@mapNotNull null
        val endMin = entry.endMinutes() ?: return@mapNotNull null
        Triple(entry, startMin, endMin)
    }.sortedBy { (_, startMin) -> startMin }
    // The range is half-open, so at exactly an end minute the entry counts as finished and the
    // search moves on to the next one.
    val inProgress = spans.firstOrNull { (_, startMin, endMin) ->
        nowMin in startMin until endMin
    }
    if (inProgress != null) {
        val remaining = (inProgress.third - nowMin).coerceAtLeast(0)
        return "${inProgress.first.periodLabel()} 終了まであと${remaining}分"
    }

    // Strictly after now, because an entry starting this very minute was already caught as in
    // progress.
    val next = spans.firstOrNull { (_, startMin, _) -> startMin > nowMin }
    if (next != null) {
        val remaining = (next.second - nowMin).coerceAtLeast(0)
        val hours = remaining / 60
        val minutes = remaining % 60
        // Example: 95 minutes left gives "1時間35分", exactly 120 gives "2時間", and 45 gives "45分".
        val duration = when {
            hours > 0 -> "${hours}時間${if (minutes > 0) "${minutes}分" else ""}"
            else -> "${minutes}分"
        }
        return "${next.first.periodLabel()} まであと$duration"
    }

    if (spans.isNotEmpty()) return "授業あり"
    return null
}

/**
 * Minutes since midnight for each period, e.g. period 1 is 9:10 = 550; periods outside 1..6 give
 * null.
 */
private fun periodStartMinutes(period: Int): Int? = when (period) {
    1 -> 9 * 60 + 10
    2 -> 10 * 60 + 50
    3 -> 13 * 60 + 10
    4 -> 14 * 60 + 50
    5 -> 16 * 60 + 30
    6 -> 18 * 60 + 10
    else -> null
}

private fun periodEndMinutes(period: Int): Int? = when (period) {
    1 -> 10 * 60 + 40
    2 -> 12 * 60 + 20
    3 -> 14 * 60 + 40
    4 -> 16 * 60 + 20
    5 -> 18 * 60
    6 -> 19 * 60 + 40
    else -> null
}

/**
 * The timetable is used only when the text is blank or unparseable.
 */
fun HubScheduleEntry.startMinutes(): Int? =
    parseClockMinutes(startTimeText) ?: period?.let { periodStartMinutes(it) }

fun HubScheduleEntry.endMinutes(): Int? =
    parseClockMinutes(endTimeText) ?: period?.let { periodEndMinutes(it) }

/**
 * Placeholders, holidays, period 6 and any title or location containing an online keyword
 * (case-insensitive) are excluded; everything else counts as an in-person class.
 */
fun HubScheduleEntry.isCampusClassForTransit(): Boolean {
    if (isEmptySchedulePlaceholder()) return false
    if (isHolidayScheduleEntry()) return false
    if (period == 6) return false

    val text = listOf(title, location).joinToString(" ")
    val onlineWords = listOf("オンライン", "オンデマンド", "遠隔", "Zoom", "Teams", "Moodle")
    if (onlineWords.any { text.contains(it, ignoreCase = true) }) return false

    return true
}

fun List<HubScheduleEntry>.filterDisplayScheduleEntries(): List<HubScheduleEntry> =
    filterNot { it.isEmptySchedulePlaceholder() }

/**
 * Blank titles also count as placeholders, so untitled entries are hidden from display lists and
 * counts.
 */
private fun HubScheduleEntry.isEmptySchedulePlaceholder(): Boolean =
    title.trim().let { text ->
        text.isBlank() ||
            text.contains("予定はありません") ||
            text.contains("予定なし")
    }

fun HubScheduleEntry.isHolidayScheduleEntry(): Boolean {
    val text = listOf(title, location).joinToString(" ")
    if (text.contains("祝日")) return true

    return KnownJapaneseHolidayNames.any { text.contains(it) }
}

/**
 * An entry recognised as a holiday supplies its own title; otherwise the name is computed from the
 * yyyyMMdd date key.
 */
fun HubScheduleDay.holidayName(): String? =
    entries.firstOrNull(HubScheduleEntry::isHolidayScheduleEntry)?.title
        ?: japaneseHolidayName(dateKey)

/**
 * Needs exactly one colon with numeric parts: "9:10" gives 550, while "9" or "9:10:00" give null.
 */
private fun parseClockMinutes(value: String): Int? {
    if (value.isBlank()) return null
    val parts = value.trim().split(":")
    if (parts.size != 2) return null
    val hour = parts[0].toIntOrNull() ?: return null
    val minute = parts[1].toIntOrNull() ?: return null
    return hour * 60 + minute
}

/**
 * Turns 550 into "9:10" and 600 into "10:00"; hours are not padded.
 */
fun formatClockMinutes(totalMinutes: Int): String =
    "${totalMinutes / 60}:${(totalMinutes % 60).toString().padStart(2, '0')}"

/**
 * Every clock-dependent label reads time here, so a non-null DebugNowOverrideMillis takes
 * precedence over the system clock.
 */
fun effectiveNowMillis(): Long = DebugNowOverrideMillis ?: System.currentTimeMillis()

fun formatScheduleDateKey(millis: Long): String = ScheduleDateKeyFormatter.format(Date(millis))

/**
 * Turns a yyyyMMdd key into the epoch millis of that Tokyo midnight; a malformed key yields null
 * instead of throwing.
 */
fun String.toScheduleDateMillis(): Long? = runCatching {
    LocalDate.parse(this, DateTimeFormatter.BASIC_ISO_DATE)
        .atStartOfDay(ZoneId.of("Asia/Tokyo"))
        .toInstant()
        .toEpochMilli()
}.getOrNull()

private fun currentMinutesOfDay(): Int =
    minutesOfDay(effectiveNowMillis())

/**
 * Uses the default Calendar, so the result is wall-clock minutes in the device's zone.
 */
fun minutesOfDay(millis: Long): Int {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = millis
    return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
}

/**
 * Fixed and rule-based holidays are checked before the two derived kinds. A key whose first eight
 * characters are not numeric returns null.
 */
private fun japaneseHolidayName(dateKey: String): String? {
    val year = dateKey.take(4).toIntOrNull() ?: return null
    val month = dateKey.drop(4).take(2).toIntOrNull() ?: return null
    val day = dateKey.drop(6).take(2).toIntOrNull() ?: return null
    val base = japaneseHolidayDirectName(year, month, day)
    if (base != null) return base

    // Calendar months are zero-based, hence month - 1; time fields are zeroed so that date
    // arithmetic moves by whole days.
    val target = Calendar.getInstance().apply {
        set(year, month - 1, day, 0, 0, 0)
        set(Calendar.MILLISECOND, 0)
    }

    // Substitute holiday: the run of holidays just before includes one that fell on a Sunday
    val previousDay = target.clone() as Calendar
    previousDay.add(Calendar.DAY_OF_MONTH, -1)
    // Walks back through consecutive direct holidays; one of them must be a Sunday.
    while (japaneseHolidayDirectName(
            previousDay.get(Calendar.YEAR),
            previousDay.get(Calendar.MONTH) + 1,
            previousDay.get(Calendar.DAY_OF_MONTH),
        ) != null
    ) {
        // Example: if May 3 is a Sunday, May 6 walks back through May 5 and May 4 to reach that
        // Sunday, so it becomes a substitute holiday.
        if (previousDay.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) return "振替休日"
        previousDay.add(Calendar.DAY_OF_MONTH, -1)
    }

    // Citizens' holiday: a day sandwiched between two holidays
    val dayBefore = target.clone() as Calendar
    dayBefore.add(Calendar.DAY_OF_MONTH, -1)
    val dayAfter = target.clone() as Calendar
    dayAfter.add(Calendar.DAY_OF_MONTH, 1)
    val beforeHoliday = japaneseHolidayDirectName(
        dayBefore.get(Calendar.YEAR),
        dayBefore.get(Calendar.MONTH) + 1,
        dayBefore.get(Calendar.DAY_OF_MONTH),
    )
    val afterHoliday = japaneseHolidayDirectName(
        dayAfter.get(Calendar.YEAR),
        dayAfter.get(Calendar.MONTH) + 1,
        dayAfter.get(Calendar.DAY_OF_MONTH),
    )
    // Both neighbours must be direct holidays; derived holidays on either side do not count.
    if (beforeHoliday != null && afterHoliday != null) return "国民の休日"

    return null
}

/**
 * Months here are one-based, while nthMonday takes zero-based months, hence 0 for January and 9
 * for October.
 */
private fun japaneseHolidayDirectName(year: Int, month: Int, day: Int): String? = when {
    month == 1 && day == 1 -> "元日"
    month == 1 && day == nthMonday(year, 0, 2) -> "成人の日"
    month == 2 && day == 11 -> "建国記念の日"
    month == 2 && day == 23 -> "天皇誕生日"
    month == 3 && day == springEquinoxDay(year) -> "春分の日"
    month == 4 && day == 29 -> "昭和の日"
    month == 5 && day == 3 -> "憲法記念日"
    month == 5 && day == 4 -> "みどりの日"
    month == 5 && day == 5 -> "こどもの日"
    month == 7 && day == nthMonday(year, 6, 3) -> "海の日"
    month == 8 && day == 11 -> "山の日"
    month == 9 && day == nthMonday(year, 8, 3) -> "敬老の日"
    month == 9 && day == autumnEquinoxDay(year) -> "秋分の日"
    month == 10 && day == nthMonday(year, 9, 2) -> "スポーツの日"
    month == 11 && day == 3 -> "文化の日"
    month == 11 && day == 23 -> "勤労感謝の日"
    else -> null
}

// month is zero-based as in Calendar
private fun nthMonday(year: Int, month: Int, nth: Int): Int {
    val cal = Calendar.getInstance().apply {
        set(year, month, 1, 0, 0, 0)
        set(Calendar.MILLISECOND, 0)
    }
    // Advances from the 1st to the first Monday, then adds whole weeks. Example: if the 1st is a
    // Thursday, the second Monday is the 12th.
    while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
        cal.add(Calendar.DAY_OF_MONTH, 1)
    }
    cal.add(Calendar.DAY_OF_MONTH, (nth - 1) * 7)
    return cal.get(Calendar.DAY_OF_MONTH)
}

// Approximation formula for the equinox day, based on 1980
private fun springEquinoxDay(year: Int): Int {
    val offset = year - 1980
    // offset / 4 is integer division. Example: for 2024, offset 44 gives 20.8431 + 10.6565 - 11 =
    // 20.4996, which truncates to 20.
    return (20.8431 + 0.242194 * offset - offset / 4).toInt()
}

private fun autumnEquinoxDay(year: Int): Int {
    val offset = year - 1980
    return (23.2488 + 0.242194 * offset - offset / 4).toInt()
}
