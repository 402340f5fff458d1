package com.example.wakayamaportal.calendar

import com.example.wakayamaportal.hub.HubScheduleDay
import com.example.wakayamaportal.hub.HubTask
import com.example.wakayamaportal.hub.TaskStatus
import com.example.wakayamaportal.timetable.QuarterTimetable
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.util.UUID

class CalendarService(
    private val store: CalendarStore,
    private val scheduleProvider: () -> List<HubScheduleDay> = { emptyList() },
    private val taskProvider: () -> List<HubTask> = { emptyList() },
    private val timetableProvider: () -> List<QuarterTimetable> = { emptyList() },
    private val todayProvider: () -> LocalDate = { LocalDate.now(calendarCampusZone) },
) {
    fun snapshot(month: YearMonth, selectedDate: LocalDate): CalendarUiState {
        val document = store.read()
        val schedule = scheduleProvider()
        val sourceEvents = universityEvents(schedule)
        val sourceIds = sourceEvents.map { it.id }.toSet()
        // If several overrides share a sourceId, the last one wins.
        val overridesBySource = document.data.overrides.associateBy { it.sourceId }

        val university = sourceEvents.map { event ->
            val override = overridesBySource[event.id]
            if (override == null) event
            else event.copy(
                date = override.date ?: event.date,
                startTime = if (override.date != null) override.startTime else event.startTime,
                endTime = if (override.date != null) override.endTime else event.endTime,
                absent = override.absent,
                hidden = override.hidden,
                rescheduled = override.date != null,
                timeUnknown = override.date == null && event.timeUnknown,
            )
        }
        val deadlines = taskProvider()
            .distinctBy { it.key }
            .mapNotNull { task ->
                val dueAt = task.dueAtMillis ?: return@mapNotNull null
                val zoned = Instant.ofEpochMilli(dueAt).atZone(calendarCampusZone)
                CalendarEvent(
                    id = "deadline:${task.key}",
                    title = task.title,
                    date = zoned.toLocalDate(),
                    startTime = zoned.toLocalTime(),
                    kind = CalendarKind.DEADLINE,
                    description = task.summary,
                    sourceUrl = task.sourceUrl,
                    courseTitle = task.courseTitle,
                    completed = task.status == TaskStatus.DONE,
                )
            }
        val personal = document.data.events.filterNot { it.deleted }.map { it.event }
        // Dates whose keys cannot be parsed are left out and count as not imported.
        val official = schedule.mapNotNull { parseScheduleDate(it.dateKey) }.toSet()
        val timetable = timetableProvider()
        val today = todayProvider()
        val baseEvents = university + deadlines + personal
        val eventsByDate = baseEvents.groupBy { it.date }
        val days = (1..month.lengthOfMonth()).map { day ->
            val date = month.atDay(day)
            // Timetable estimates are made only for days in today's month that the imported
            // schedule does not cover.
            val estimate = if (date !in official && YearMonth.from(date) == YearMonth.from(today))
                estimates(date, timetable) else emptyList()
            val coverage = when {
                date in official -> CalendarCoverage.IMPORTED
                estimate.isNotEmpty() -> CalendarCoverage.TIMETABLE_ESTIMATE
                else -> CalendarCoverage.UNKNOWN
            }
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
            droppedOverrides = document.data.overrides.count { it.sourceId !in sourceIds },
            canUndo = document.undo != null,
        )
    }

    fun execute(command: CalendarCommand, expectedRevision: String? = null) {
        store.update { current ->
            if (expectedRevision != null && expectedRevision != calendarRevision(current)) {
                error("別の画面で予定が更新されました。入力は保持しています。最新の予定を確認して開き直してください。")
            }
            if (command is CalendarCommand.Undo) {
                return@update CalendarDocument(requireNotNull(current.undo) { "取り消せる変更はありません。" })
            }
            val next = when (command) {
                is CalendarCommand.Add -> add(current.data, command.draft)
                is CalendarCommand.Edit -> edit(current.data, command)
                is CalendarCommand.Delete -> setDeleted(current.data, command.id, command.scope, true)
                is CalendarCommand.Restore -> setDeleted(current.data, command.id, command.scope, false)
                is CalendarCommand.ResetOverride -> {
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
                    validateTimes(command.startTime, command.endTime)
                    current.data.changeOverride(command.id) {
                        it.copy(
                            date = command.date,
                            startTime = command.startTime,
                            endTime = command.endTime,
                        )
                    }
                }
                // Unreachable, because Undo returns earlier, but needed to keep the when
                // exhaustive.
                CalendarCommand.Undo -> error("handled above")
            }
            // A command that changes nothing leaves the document as it is, so the single undo step
            // is not overwritten. Otherwise the previous data becomes the only undo target.
            if (next == current.data) current else CalendarDocument(next, undo = current.data)
        }
    }

    private fun add(data: CalendarData, draft: CalendarEventDraft): CalendarData {
        validateManualDraft(draft)
        val groupId = if (draft.repeatUntil != null) UUID.randomUUID().toString() else null
        val end = draft.repeatUntil ?: draft.date
        // Without repeatUntil the sequence stops after the first date. With it, dates advance
        // weekly up to and including repeatUntil: the 1st with until the 20th gives the 1st, 8th
        // and 15th. An end before the start gives an empty list, so nothing is added.
        val dates = generateSequence(draft.date) { previous ->
            if (groupId == null) null else previous.plusWeeks(1)
        }.takeWhile { it <= end }.toList()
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
                    manual = true,
                    recurring = groupId != null,
                ),
            )
        }
        return data.copy(events = data.events + events)
    }

    private fun edit(data: CalendarData, command: CalendarCommand.Edit): CalendarData {
        validateManualDraft(command.draft)
        require(command.draft.repeatUntil == null) { "既存の繰り返し期間の延長は新しい予定として追加してください。" }
        val selected = data.events.firstOrNull { it.event.id == command.id && !it.deleted }
            ?: throw IllegalArgumentException("編集する予定が見つかりません。")
        val targetIds = selected.targetIds(data, command.scope)
        // Every target shifts by the same number of days. Moving the chosen occurrence from the
        // 10th to the 12th moves later occurrences by +2.
        val dateOffset = ChronoUnit.DAYS.between(selected.event.date, command.draft.date)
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

    private fun setDeleted(data: CalendarData, id: String, scope: CalendarScope, deleted: Boolean): CalendarData {
        // Deleted events are matched too, so Restore can find them.
        val selected = data.events.firstOrNull { it.event.id == id }
            ?: throw IllegalArgumentException("個人予定が見つかりません。")
        val targets = selected.targetIds(data, scope)
        return data.copy(events = data.events.map { personal ->
            if (personal.event.id in targets) personal.copy(deleted = deleted) else personal
        })
    }

    private fun PersonalEvent.targetIds(data: CalendarData, scope: CalendarScope): Set<String> = when (scope) {
        CalendarScope.THIS_OCCURRENCE -> setOf(event.id)
        else -> {
            val seriesId = requireNotNull(event.seriesId) {
                "この予定には確実な繰り返し情報がありません。"
            }
            // Any scope other than THIS_OCCURRENCE covers this occurrence and all later ones in
            // the same series, deleted or not.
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
        // The source must still exist in the current schedule. A stale id fails here instead of
        // creating an orphan override.
        val source = universityEvents(scheduleProvider()).firstOrNull { it.id == sourceId }
            ?: throw IllegalArgumentException("元の大学予定が変わりました。再読み込みして確認してください。")
        val existing = overrides.firstOrNull { it.sourceId == sourceId }
            ?: PersonalOverride(sourceId = sourceId)
        // The source is captured on the first override only, and later changes keep that copy.
        val next = transform(existing).copy(originalSource = existing.originalSource ?: source)
        if (next == existing) return this
        // Overrides without any remaining personal change are not kept.
        val hasUserChange = next.absent || next.hidden || next.date != null
        // An override left with no personal change is removed, and one that would start with none
        // is never added.
        if (existing in overrides && !hasUserChange) return copy(overrides = overrides.filterNot { it.sourceId == sourceId })
        if (!hasUserChange) return this
        return copy(overrides = overrides.filterNot { it.sourceId == sourceId } + next)
    }
}
