/*
 * Builds a month of calendar days by merging university schedule entries with the user's
 * overrides, task deadlines, stored personal events and timetable estimates, and applies user
 * commands to the stored document. snapshot reads the store and calls every provider afresh each
 * time. execute runs inside store.update, checks an optional revision and keeps the replaced data
 * as one undo step. University entries get content-hash ids, and overrides find their event by
 * that id, so an override follows an entry across reloads only while its content is unchanged.
 * Task due times and today's date are taken in Asia/Tokyo.
 */
package com.example.wakayamaportal.calendar

import com.example.wakayamaportal.hub.HubScheduleDay
import com.example.wakayamaportal.hub.HubScheduleEntry
import com.example.wakayamaportal.hub.HubTask
import com.example.wakayamaportal.hub.TaskStatus
import com.example.wakayamaportal.timetable.QuarterTimetable
import com.example.wakayamaportal.timetable.Subject
import com.example.wakayamaportal.transit.JapanServiceCalendar
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * キャンパスの予定は端末の既定ゾーンではなく日本標準時（Asia/Tokyo）で扱う。
 */
val CalendarCampusZone: ZoneId = ZoneId.of("Asia/Tokyo")

/**
 * The eight-digit check turns away input that BASIC_ISO_DATE alone would accept, such as an offset
 * suffix like 20240401+0900. The formatter resolves strictly, so an impossible key like 20240231
 * fails and runCatching maps it to null.
 */
fun parseScheduleDate(key: String): LocalDate? =
    if (Regex("[0-9]{8}").matches(key)) {
        runCatching { LocalDate.parse(key, DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull()
    } else {
        null
    }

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
        // Example: start "9:00" with end "25:00" leaves a 9:00 start and no end, because 25 fails
        // LocalTime.of. The event is still marked timeUnknown, since an end text was given but
        // could not be read. A range like 10:30 to 9:00 keeps no times at all.
        CalendarEvent(
            id = universityId(day.dateKey, entry),
            title = entry.title,
            date = date,
            startTime = start.takeIf { timedRangeIsValid },
            endTime = end.takeIf { timedRangeIsValid },
            kind = CalendarKind.UNIVERSITY,
            location = entry.location,
            sourceDate = date,
            sourceTitle = entry.title,
            canOverride = true,
            timeUnknown = start == null || !timedRangeIsValid ||
                (entry.endTimeText.isNotBlank() && end == null),
        )
    }
}.distinctBy { it.id }

/**
 * Each field is written as length:value before hashing, so field boundaries cannot shift. For
 * example, ("ab","c") gives "2:ab1:c" and ("a","bc") gives "1:a2:bc". Any change to the date key,
 * title, location, period or time texts yields a new id, and the override stored under the old id
 * then counts as orphaned.
 */
fun universityId(dateKey: String, entry: HubScheduleEntry): String {
    val stableSource = listOf(
        dateKey,
        entry.title,
        entry.location,
        entry.period?.toString().orEmpty(),
        entry.startTimeText,
        entry.endTimeText,
    ).joinToString(separator = "") { "${it.length}:$it" }
    // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters after the
    // prefix.
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(stableSource.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { "%02x".format(it) }
    return "university:$digest"
}

/**
 * `9:30` や `09:30` の形式の時刻だけを読み取り、それ以外の書式や範囲外の値は null とする。
 */
private fun parseSourceTime(value: String): LocalTime? {
    val match = Regex("^(\\d{1,2}):(\\d{2})$").matchEntire(value.trim()) ?: return null
    val hour = match.groupValues[1].toInt()
    val minute = match.groupValues[2].toInt()
    // The pattern accepts 1–2 hour digits and exactly 2 minute digits after trimming. Values that
    // match but are out of range, like 24:00 or 9:60, make LocalTime.of throw, and this returns
    // null.
    return try {
        LocalTime.of(hour, minute)
    } catch (_: Exception) {
        null
    }
}

internal fun estimates(date: LocalDate, saved: List<QuarterTimetable>): List<CalendarEvent> {
    val dateKey = date.format(DateTimeFormatter.BASIC_ISO_DATE)
    // The date is skipped only when the service calendar knows it and reports it as not a weekday.
    // Dates it does not know still get estimates.
    if (JapanServiceCalendar.isKnown(dateKey) && !JapanServiceCalendar.isWeekday(dateKey)) {
        return emptyList()
    }
    // Month to quarter: April–May is 1, June–July is 2, October–November is 3, and
    // December–February is 4. March, August and September give no estimates.
    val quarter = when (date.monthValue) {
        4, 5 -> 1
        6, 7 -> 2
        10, 11 -> 3
        12, 1, 2 -> 4
        else -> return emptyList()
    }
    // Only the first saved timetable for the quarter is used. Subject weekdays count from Monday
    // as 0, because dayOfWeek.value is 1 for Monday. So a Wednesday such as 2024-07-10 matches
    // weekday 2 in quarter 2.
    return saved.firstOrNull { it.quarter == quarter }
        ?.subjects
        .orEmpty()
        .filter { it.isValidTimetableSubject() && it.weekday == date.dayOfWeek.value - 1 }
        .distinctBy { it.id }
        .map { subject ->
            val standardTimes = classPeriodTimes(subject.period)
            // The id combines the ISO date and subject id, so each subject appears at most once
            // per date.
            CalendarEvent(
                id = "estimate:$date:${subject.id}",
                title = subject.title,
                date = date,
                startTime = standardTimes?.start,
                endTime = standardTimes?.end,
                kind = CalendarKind.TIMETABLE_ESTIMATE,
                location = subject.classroom,
                description = "時間割からの見込み（${subject.period}限）。授業日・休講は未確認です。",
                timeUnknown = standardTimes == null,
            )
        }
}

/**
 * Every provider is called again on each snapshot, and the schedule provider is also called on
 * each override command. The view and its checks therefore use the latest hub and timetable data.
 * The defaults give empty sources and today in Tokyo.
 */
class CalendarService(
    private val store: CalendarStore,
    private val scheduleProvider: () -> List<HubScheduleDay> = { emptyList() },
    private val taskProvider: () -> List<HubTask> = { emptyList() },
    private val timetableProvider: () -> List<QuarterTimetable> = { emptyList() },
    private val todayProvider: () -> LocalDate = { LocalDate.now(CalendarCampusZone) },
) {
    fun snapshot(month: YearMonth, selectedDate: LocalDate): CalendarUiState {
        val document = store.read()
        val schedule = scheduleProvider()
        val sourceEvents = universityEvents(schedule)
        val sourceIds = sourceEvents.map { it.id }.toSet()
        // associateBy keeps the last override for a source id. changeOverride stores at most one
        // per id.
        val overridesBySource = document.data.overrides.associateBy { it.sourceId }

        // An override with a date replaces the date and both times together, even with null times;
        // without a date, the original date and times stay. A rescheduled event is never
        // timeUnknown, while absent and hidden are copied either way.
        val university = sourceEvents.map { event ->
            val override = overridesBySource[event.id]
            if (override == null) event
            else event.copy(
                date = override.date ?: event.date,
                startTime = if (override.date != null) override.startTime else event.startTime,
                endTime = if (override.date != null) override.endTime else event.endTime,
                plannedAbsent = override.absent,
                hidden = override.hidden,
                personallyRescheduled = override.date != null,
                timeUnknown = override.date == null && event.timeUnknown,
            )
        }
        // Tasks are deduplicated by key, keeping the first, and tasks without a due time are left
        // out.
        val deadlines = taskProvider()
            .distinctBy { it.key }
            .mapNotNull { task ->
                val dueAt = task.dueAtMillis ?: return@mapNotNull null
                // The due instant is read in Tokyo time, so 2024-05-01T15:00Z lands on 2024-05-02
                // at 00:00.
                val zoned = Instant.ofEpochMilli(dueAt).atZone(CalendarCampusZone)
                CalendarEvent(
                    id = "deadline:${task.key}",
                    title = task.title,
                    date = zoned.toLocalDate(),
                    startTime = zoned.toLocalTime(),
                    kind = CalendarKind.DEADLINE,
                    description = task.summary,
                    sourceUrl = task.sourceUrl,
                    sourceTitle = task.courseTitle,
                    completed = task.status == TaskStatus.DONE,
                )
            }
        // Soft-deleted personal events stay out of the days but are listed in deletedEvents so
        // they can be restored.
        val personal = document.data.events.filterNot { it.deleted }.map { it.event }
        // A date counts as imported whenever the schedule has a day for it, even one with no
        // entries.
        val official = schedule.mapNotNull { parseScheduleDate(it.dateKey) }.toSet()
        val timetable = timetableProvider()
        val today = todayProvider()
        val baseEvents = university + deadlines + personal
        val eventsByDate = baseEvents.groupBy { it.date }
        val days = (1..month.lengthOfMonth()).map { day ->
            val date = month.atDay(day)
            // Estimates are made only for non-imported dates in today's month. Other months'
            // non-imported days are UNKNOWN even if they hold personal events or deadlines.
            val estimate = if (date !in official && YearMonth.from(date) == YearMonth.from(today))
                estimates(date, timetable) else emptyList()
            val coverage = when {
                date in official -> CalendarCoverage.IMPORTED
                estimate.isNotEmpty() -> CalendarCoverage.TIMETABLE_ESTIMATE
                else -> CalendarCoverage.UNKNOWN
            }
            // Events without a start time sort first via LocalTime.MIN, followed by kind order,
            // title and id, so the order is stable for equal times.
            CalendarDayState(
                date = date,
                coverage = coverage,
                events = ((eventsByDate[date] ?: emptyList()) + estimate)
                    .sortedWith(
                        compareBy<CalendarEvent>(
                            { it.startTime ?: LocalTime.MIN },
                            { it.kind.ordinal },
                            { it.title },
                            { it.id },
                        ),
                    ),
            )
        }
        return CalendarUiState(
            month = month,
            selectedDate = selectedDate,
            revision = calendarRevision(document),
            days = days,
            deletedEvents = document.data.events.filter { it.deleted }.map { it.event }.sortedBy { it.date },
            orphanedOverrideCount = document.data.overrides.count { it.sourceId !in sourceIds },
            canUndo = document.undo != null,
        )
    }

    // All checks and changes run inside the store's update lambda on the current document. Any
    // failure is thrown from there, through error, require or IllegalArgumentException. A null
    // expectedRevision skips the concurrent-change check.
    fun execute(command: CalendarCommand, expectedRevision: String? = null) {
        store.update { current ->
            if (expectedRevision != null && expectedRevision != calendarRevision(current)) {
                error("別の画面で予定が更新されました。入力は保持しています。最新の予定を確認して開き直してください。")
            }
            // Undo rebuilds the document from the saved previous data alone, and each other change
            // keeps only the data it replaced, so only one step back is available.
            if (command is CalendarCommand.Undo) {
                return@update CalendarDocument(requireNotNull(current.undo) { "取り消せる変更はありません。" })
            }
            val next = when (command) {
                is CalendarCommand.Add -> add(current.data, command.draft)
                is CalendarCommand.Edit -> edit(current.data, command)
                is CalendarCommand.Delete -> setDeleted(current.data, command.id, command.scope, true)
                is CalendarCommand.Restore -> setDeleted(current.data, command.id, command.scope, false)
                is CalendarCommand.ResetOverride -> {
                    // Reset needs only a stored override with that id, not a live university
                    // event, so orphaned overrides can also be reset.
                    require(current.data.overrides.any { it.sourceId == command.id }) { "個人変更が見つかりません。" }
                    current.data.copy(overrides = current.data.overrides.filterNot { it.sourceId == command.id })
                }
                is CalendarCommand.SetAbsent -> current.data.changeOverride(command.id) {
                    it.copy(absent = command.absent)
                }
                is CalendarCommand.SetHidden -> current.data.changeOverride(command.id) {
                    it.copy(hidden = command.hidden)
                }
                is CalendarCommand.Reschedule -> {
                    // Times are checked before the source event is looked up, so a bad range fails
                    // even when the source still exists.
                    validateTimes(command.startTime, command.endTime)
                    current.data.changeOverride(command.id) {
                        it.copy(
                            date = command.date,
                            startTime = command.startTime,
                            endTime = command.endTime,
                        )
                    }
                }
                // Undo has already returned above; this branch only keeps the when exhaustive.
                CalendarCommand.Undo -> error("handled above")
            }
            // A command that leaves the data equal, such as marking an already absent event
            // absent, keeps the document unchanged and does not replace the undo step.
            if (next == current.data) current else CalendarDocument(next, undo = current.data)
        }
    }

    private fun add(data: CalendarData, draft: CalendarEventDraft): CalendarData {
        validateManualDraft(draft)
        // Without repeatUntil, the generator returns null after the first date, so exactly one
        // event is made.
        val groupId = if (draft.repeatUntil != null) UUID.randomUUID().toString() else null
        val end = draft.repeatUntil ?: draft.date
        // Weekly dates run from the draft date through repeatUntil inclusive. For example,
        // 2024-04-01 to 2024-04-22 gives the 1st, 8th, 15th and 22nd.
        val dates = generateSequence(draft.date) { previous ->
            if (groupId == null) null else previous.plusWeeks(1)
        }.takeWhile { it <= end }.toList()
        // Each occurrence gets its own random id, and all of them share the series id. Only series
        // members allow future-scope changes.
        val events = dates.map { date ->
            PersonalEvent(
                CalendarEvent(
                    id = "personal:${UUID.randomUUID()}",
                    title = draft.title.trim(),
                    date = date,
                    startTime = draft.startTime,
                    endTime = draft.endTime,
                    kind = draft.kind,
                    location = draft.location,
                    description = draft.description,
                    seriesId = groupId,
                    canEdit = true,
                    canApplyToFuture = groupId != null,
                ),
            )
        }
        return data.copy(events = data.events + events)
    }

    private fun edit(data: CalendarData, command: CalendarCommand.Edit): CalendarData {
        validateManualDraft(command.draft)
        // An edit may shift and rewrite existing occurrences but never adds new ones, so
        // repeatUntil must be empty.
        require(command.draft.repeatUntil == null) { "既存の繰り返し期間の延長は新しい予定として追加してください。" }
        // Deleted events cannot be edited; they must be restored first.
        val selected = data.events.firstOrNull { it.event.id == command.id && !it.deleted }
            ?: throw IllegalArgumentException("編集する予定が見つかりません。")
        val targetIds = selected.targetIds(data, command.scope)
        // The selected event's day shift is applied to every target. Moving a Tuesday occurrence
        // to Thursday moves each later one by +2 days as well, which keeps the weekly spacing. All
        // other fields are overwritten from the draft.
        val dateOffset = ChronoUnit.DAYS.between(selected.event.date, command.draft.date)
        // targetIds may include deleted series members, and these are skipped here so that they
        // stay unchanged.
        return data.copy(events = data.events.map { personal ->
            if (personal.event.id !in targetIds || personal.deleted) personal else personal.copy(
                event = personal.event.copy(
                    title = command.draft.title.trim(),
                    date = personal.event.date.plusDays(dateOffset),
                    startTime = command.draft.startTime,
                    endTime = command.draft.endTime,
                    kind = command.draft.kind,
                    location = command.draft.location,
                    description = command.draft.description,
                ),
            )
        })
    }

    // Deletion only sets a flag, so the event stays in the data and can be restored.
    private fun setDeleted(data: CalendarData, id: String, scope: CalendarScope, deleted: Boolean): CalendarData {
        // The lookup ignores the deleted flag, so Restore can find events that are already
        // deleted.
        val selected = data.events.firstOrNull { it.event.id == id }
            ?: throw IllegalArgumentException("個人予定が見つかりません。")
        // With future scope, every matching series member flips, including ones already in the
        // target state. Restoring an occurrence this way therefore also restores each later one.
        val targets = selected.targetIds(data, scope)
        return data.copy(events = data.events.map { personal ->
            if (personal.event.id in targets) personal.copy(deleted = deleted) else personal
        })
    }

    private fun PersonalEvent.targetIds(data: CalendarData, scope: CalendarScope): Set<String> = when (scope) {
        // One occurrence targets only its own id, even inside a series.
        CalendarScope.THIS_OCCURRENCE -> setOf(event.id)
        else -> {
            // Future scope on an event without a series id fails here.
            val seriesId = requireNotNull(event.seriesId) {
                "この予定には確実な繰り返し情報がありません。"
            }
            // Series members are chosen by comparing occurrenceDate, with deleted members
            // included; callers decide whether to skip them.
            data.events
                .filter { it.event.seriesId == seriesId && it.occurrenceDate >= occurrenceDate }
                .map { it.event.id }
                .toSet()
        }
    }

    private fun CalendarData.changeOverride(
        sourceId: String,
        transform: (PersonalOverride) -> PersonalOverride,
    ): CalendarData {
        // The source is looked up in the current schedule rather than the last snapshot. If the
        // entry's content, and so its id, has changed since then, the command fails.
        val source = universityEvents(scheduleProvider()).firstOrNull { it.id == sourceId }
            ?: throw IllegalArgumentException("元の大学予定が変わりました。再読み込みして確認してください。")
        // When no override is stored yet, a blank one is used, so "existing" may not be in the
        // list.
        val existing = overrides.firstOrNull { it.sourceId == sourceId }
            ?: PersonalOverride(sourceId = sourceId)
        // originalSource is set once and then kept, so it records the university event as first
        // overridden. Because of this, a new override differs from the blank one even when the
        // transform changed nothing.
        val next = transform(existing).copy(originalSource = existing.originalSource ?: source)
        if (next == existing) return this
        // Overrides without any remaining personal change are not kept.
        val hasUserChange = next.absent || next.hidden || next.date != null
        // Example: SetHidden(false) on an override that only had hidden = true leaves no change,
        // so the override is removed.
        if (existing in overrides && !hasUserChange) return copy(overrides = overrides.filterNot { it.sourceId == sourceId })
        // Handles a new override with no user change, such as SetAbsent(false) on an event with no
        // override; nothing is stored.
        if (!hasUserChange) return this
        // The stored override is replaced rather than added beside it, keeping at most one per
        // source id.
        return copy(overrides = overrides.filterNot { it.sourceId == sourceId } + next)
    }
}
