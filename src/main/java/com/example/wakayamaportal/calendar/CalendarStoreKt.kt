/*
 * Converts CalendarData to and from the JSON layout that CalendarStore keeps. It validates
 * personal events and overrides while decoding, and holds the time and draft rules that decoding
 * and other callers share. decodeData rejects the whole data set on any bad entry rather than
 * skipping that entry. calendarRevision hashes the same encoding of data and undo state.
 */
@file:JvmName("CalendarStoreKt")

package com.example.wakayamaportal.calendar

import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Absent optional values are written as JSONObject.NULL rather than omitted. On decode,
 * optionalString treats a JSON null and a missing key the same way.
 */
internal fun encodeData(data: CalendarData): JSONObject = JSONObject()
    .put("events", JSONArray(data.events.map { event ->
        JSONObject()
            .put("id", event.event.id).put("title", event.event.title).put("date", event.event.date.toString())
            .put("startTime", event.event.startTime?.toString() ?: JSONObject.NULL)
            .put("endTime", event.event.endTime?.toString() ?: JSONObject.NULL)
            .put("kind", event.event.kind.name).put("location", event.event.location)
            .put("description", event.event.description).put("seriesId", event.event.seriesId ?: JSONObject.NULL)
            .put("occurrenceDate", event.occurrenceDate.toString()).put("deleted", event.deleted)
    }))
    .put("overrides", JSONArray(data.overrides.map { override ->
        JSONObject().put("sourceId", override.sourceId).put("absent", override.absent)
            .put("hidden", override.hidden).put("date", override.date?.toString() ?: JSONObject.NULL)
            .put("startTime", override.startTime?.toString() ?: JSONObject.NULL)
            .put("endTime", override.endTime?.toString() ?: JSONObject.NULL)
            .put("originalSource", override.originalSource?.let { source ->
                JSONObject().put("title", source.title).put("date", source.date.toString())
                    .put("location", source.location)
                    .put("startTime", source.startTime?.toString() ?: JSONObject.NULL)
                    .put("endTime", source.endTime?.toString() ?: JSONObject.NULL)
                    .put("timeUnknown", source.timeUnknown)
            } ?: JSONObject.NULL)
    }))

internal fun decodeData(json: JSONObject): CalendarData {
    val events = json.getJSONArray("events").let { array -> (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        // Each stored event is rebuilt as editable, and it can apply to future occurrences only
        // when it carries a seriesId.
        val event = CalendarEvent(
            id = item.getString("id"), title = item.getString("title"), date = LocalDate.parse(item.getString("date")),
            startTime = item.optionalString("startTime")?.let(LocalTime::parse),
            endTime = item.optionalString("endTime")?.let(LocalTime::parse),
            kind = CalendarKind.valueOf(item.getString("kind")), location = item.getString("location"),
            description = item.getString("description"), seriesId = item.optionalString("seriesId"),
            canEdit = true, canApplyToFuture = !item.isNull("seriesId")
        )
        // Stored events must keep the personal: prefix and a non-blank title.
        require(event.id.startsWith("personal:") && event.title.isNotBlank())
        // The manual draft rules are run again, so a stored event must pass the same kind, length
        // and time checks as a newly entered one.
        validateManualDraft(CalendarEventDraft(event.title, event.date, event.startTime, event.endTime, event.kind, event.location, event.description))
        PersonalEvent(event, LocalDate.parse(item.getString("occurrenceDate")), item.getBoolean("deleted"))
    } }
    val overrides = json.getJSONArray("overrides").let { array -> (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        // A stored original-source snapshot becomes a read-only UNIVERSITY event whose id is the
        // override's sourceId.
        val original = item.takeUnless { it.isNull("originalSource") }?.getJSONObject("originalSource")?.let { source ->
            val date = LocalDate.parse(source.getString("date"))
            CalendarEvent(item.getString("sourceId"), source.getString("title"), date,
                source.optionalString("startTime")?.let(LocalTime::parse), source.optionalString("endTime")?.let(LocalTime::parse),
                CalendarKind.UNIVERSITY, source.getString("location"), "", "", date, source.getString("title"),
                canEdit = false, canApplyToFuture = false, timeUnknown = source.getBoolean("timeUnknown"))
        }
        val override = PersonalOverride(item.getString("sourceId"), item.getBoolean("absent"), item.getBoolean("hidden"),
            item.optionalString("date")?.let(LocalDate::parse), item.optionalString("startTime")?.let(LocalTime::parse),
            item.optionalString("endTime")?.let(LocalTime::parse), original)
        // Overrides may only target ids with the university: prefix, and their own times must pass
        // validateTimes.
        require(override.sourceId.startsWith("university:")); validateTimes(override.startTime, override.endTime)
        override
    } }
    // Duplicate ids reject the whole set: two events with id personal:a give a distinct size of 1
    // against a size of 2.
    require(events.map { it.event.id }.distinct().size == events.size)
    require(overrides.map { it.sourceId }.distinct().size == overrides.size)
    return CalendarData(events, overrides)
}

/**
 * isNull is true both for a missing key and for a JSON null, so both cases come back as Kotlin
 * null.
 */
private fun JSONObject.optionalString(key: String): String? = if (isNull(key)) null else getString(key)

fun validateTimes(start: LocalTime?, end: LocalTime?) {
    // An end time needs a start time and must be strictly later on the same day. 10:00–10:00
    // fails, 23:00–01:00 fails, no start with an 11:00 end fails, and 10:00 with no end passes.
    require(end == null || start != null && end > start) { "終了時刻は開始時刻より後の同日内にしてください。" }
}

fun validateManualDraft(draft: CalendarEventDraft) {
    // A non-blank title of up to 500 characters passes, so 500 is accepted and 501 is rejected.
    require(draft.title.isNotBlank() && draft.title.length <= 500) { "予定名を1〜500文字で入力してください。" }
    // Only PERSONAL, PREPARATION and MAKEUP drafts pass, so this rule also stops university and
    // deadline kinds from being stored as personal events.
    require(draft.kind in setOf(CalendarKind.PERSONAL, CalendarKind.PREPARATION, CalendarKind.MAKEUP)) {
        "大学予定と課題の締切は直接変更できません。"
    }
    require(draft.location.length <= 1_000 && draft.description.length <= 10_000) { "入力が長すぎます。" }
    validateTimes(draft.startTime, draft.endTime)
    val until = draft.repeatUntil
    // The repeat end may equal the start date or fall up to 366 days after it. A date 367 days
    // after the start, or any day before the start, is rejected.
    require(until == null || !until.isBefore(draft.date) && !until.isAfter(draft.date.plusDays(366))) {
        "繰り返しの終了日は開始日から366日以内にしてください。"
    }
}

// SHA-256 over the encoded data and undo state, as lowercase hex.
fun calendarRevision(document: CalendarDocument): String = MessageDigest.getInstance("SHA-256")
    .digest((encodeData(document.data).toString() + "\n" + (document.undo?.let(::encodeData)?.toString() ?: "null")).toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it) }
