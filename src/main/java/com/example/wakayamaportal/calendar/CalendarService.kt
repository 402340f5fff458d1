package com.example.wakayamaportal.calendar

import com.example.wakayamaportal.hub.HubScheduleDay
import com.example.wakayamaportal.hub.HubScheduleEntry
import com.example.wakayamaportal.timetable.QuarterTimetable
import com.example.wakayamaportal.timetable.Subject
import com.example.wakayamaportal.transit.JapanServiceCalendar
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * キャンパスの予定は端末の既定ゾーンではなく日本標準時（Asia/Tokyo）で扱う。
 */
val CalendarCampusZone: ZoneId = ZoneId.of("Asia/Tokyo")

/**
 * Only eight-digit yyyyMMdd keys are accepted, and the strict ISO formatter turns impossible dates
 * such as 20240230 into null.
 */
fun parseScheduleDate(key: String): LocalDate? =
    if (Regex("[0-9]{8}").matches(key)) {
        runCatching { LocalDate.parse(key, DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull()
    } else {
        null
    }

/**
 * Days with unreadable keys are dropped, and for duplicate ids the first event is kept.
 */
fun universityEvents(schedule: List<HubScheduleDay>): List<CalendarEvent> = schedule.flatMap { day ->
    val date = parseScheduleDate(day.dateKey) ?: return@flatMap emptyList()
    day.entries.map { entry ->
        val periodTimes = if (entry.startTimeText.isBlank() && entry.endTimeText.isBlank()) {
            classPeriodTimes(entry.period)
        } else {
            null
        }
        val parsedStart = parseSourceTime(entry.startTimeText)
        val parsedEnd = parseSourceTime(entry.endTimeText)
        val start = parsedStart ?: periodTimes?.start
        val end = parsedEnd ?: periodTimes?.end
        // 終了時刻が読めない場合は終了時刻を作らず時刻不明として扱い、
        // 終了時刻が開始時刻以前の場合は時刻指定の予定にしない。
        val timedRangeIsValid = start != null && (end == null || end > start)
        CalendarEvent(
            id = universityId(day.dateKey, entry),
            title = entry.title,
            startDate = date,
            startTime = start.takeIf { timedRangeIsValid },
            endTime = end.takeIf { timedRangeIsValid },
            kind = CalendarKind.UNIVERSITY,
            location = entry.location,
            sourceDate = date,
            sourceTitle = entry.title,
            isReadOnly = true,
            hasUnknownTime = start == null || !timedRangeIsValid ||
                (entry.endTimeText.isNotBlank() && end == null),
        )
    }
}.distinctBy { it.id }

fun universityId(dateKey: String, entry: HubScheduleEntry): String {
    // Each field is length-prefixed, so ("ab","c") becomes 2:ab1:c and ("a","bc") becomes 1:a2:bc,
    // and the two hash differently.
    val stableSource = listOf(
        dateKey,
        entry.title,
        entry.location,
        entry.period?.toString().orEmpty(),
        entry.startTimeText,
        entry.endTimeText,
    ).joinToString(separator = "") { "${it.length}:$it" }
    // The id is 64 lowercase hex digits and stays the same for identical source fields.
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(stableSource.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { "%02x".format(it) }
    return "university:$digest"
}

/**
 * `9:30` や `09:30` の形式の時刻だけを読み取り、それ以外の書式や範囲外の値は null とする。
 */
private fun parseSourceTime(value: String): LocalTime? {
    // Values such as 24:00 or 9:60 match the pattern but make LocalTime.of throw, so they become
    // null.
    val match = Regex("^(\\d{1,2}):(\\d{2})$").matchEntire(value.trim()) ?: return null
    val hour = match.groupValues[1].toInt()
    val minute = match.groupValues[2].toInt()
    return try {
        LocalTime.of(hour, minute)
    } catch (_: Exception) {
        null
    }
}

internal fun estimates(date: LocalDate, saved: List<QuarterTimetable>): List<CalendarEvent> {
    val dateKey = date.format(DateTimeFormatter.BASIC_ISO_DATE)
    // Dates the service calendar knows are not weekdays get no estimates, while unknown dates
    // still get them.
    if (JapanServiceCalendar.isKnown(dateKey) && !JapanServiceCalendar.isWeekday(dateKey)) {
        return emptyList()
    }
    // March, August and September belong to no quarter and produce no estimates.
    val quarter = when (date.monthValue) {
        4, 5 -> 1
        6, 7 -> 2
        10, 11 -> 3
        12, 1, 2 -> 4
        else -> return emptyList()
    }
    // Only the first saved timetable for the quarter is used.
    return saved.firstOrNull { it.quarter == quarter }
        ?.subjects
        .orEmpty()
        .filter { it.isValidTimetableSubject() && it.weekday == date.dayOfWeek.value - 1 }
        .distinctBy { it.id }
        .map { subject ->
            val standardTimes = classPeriodTimes(subject.period)
            CalendarEvent(
                id = "estimate:$date:${subject.id}",
                title = subject.title,
                startDate = date,
                startTime = standardTimes?.start,
                endTime = standardTimes?.end,
                kind = CalendarKind.TIMETABLE_ESTIMATE,
                location = subject.classroom,
                description = "時間割からの見込み（${subject.period}限）。授業日・休講は未確認です。",
                hasUnknownTime = standardTimes == null,
            )
        }
}
