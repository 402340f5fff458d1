/*
 * Builds a CalendarService from local app storage: a personal calendar document in the feature
 * database, class schedules and quarter timetables parsed from SharedPreferences JSON, and tasks
 * from HubLocalStore. The schedule and timetables are handed over as function references, not
 * results, so CalendarService decides when they are read. Malformed JSON throws JSONException out
 * of the readers, since nothing here catches it.
 */
package com.example.wakayamaportal.calendar

import android.content.Context
import com.example.wakayamaportal.hub.HubLocalStore
import com.example.wakayamaportal.hub.HubScheduleDay
import com.example.wakayamaportal.hub.HubScheduleEntry
import com.example.wakayamaportal.storage.FeatureDocumentDatabase
import com.example.wakayamaportal.timetable.QuarterTimetable
import com.example.wakayamaportal.timetable.Subject
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class AndroidCalendarSource(private val context: Context) {
    fun service(): CalendarService = CalendarService(
        store = CalendarStore(FeatureDocumentDatabase.get(context).document("calendar-personal")),
        scheduleProvider = ::schedule,
        taskProvider = { HubLocalStore(context).loadTasksStrict() },
        timetableProvider = ::timetables
    )

    /**
     * Returns an empty list when no schedule has been saved. Keys for which parseScheduleDate
     * returns null are skipped, and the rest are sorted as plain strings. Each key is used both as
     * the day's key and as its label.
     */
    fun schedule(): List<HubScheduleDay> {
        val raw = context.getSharedPreferences("wakayama_tt", Context.MODE_PRIVATE)
            .getString("schedule_data", null) ?: return emptyList()
        val root = JSONObject(raw)
        return root.keys().asSequence()
            .filter { parseScheduleDate(it) != null }
            .sorted()
            .map { date ->
                val entries = root.getJSONArray(date)
                HubScheduleDay(
                    dateKey = date,
                    label = date,
                    entries = (0 until entries.length()).map { index ->
                        entries.getJSONObject(index).run {
                            HubScheduleEntry(
                                period = optString("period").toIntOrNull(),
                                title = optString("name"),
                                location = optString("location"),
                                startTimeText = optString("startTime"),
                                endTimeText = optString("endTime")
                            )
                        }
                    }.filterNot { it.title.isBlank() || it.title.contains("予定はありません") }
                )
            }
            .toList()
    }

    fun timetables(): List<QuarterTimetable> {
        val prefs = context.getSharedPreferences("wakayama_timetable_cache", Context.MODE_PRIVATE)
        val storedYear = prefs.getInt("year", 0)
        val today = LocalDate.now(CalendarCampusZone)
        // The academic year starts in April.
        val currentYear = if (today.monthValue < 4) today.year - 1 else today.year
        // A missing year reads as 0, which never matches, so the cache is ignored. Example: in
        // March, currentYear is the previous calendar year, so a cache saved under the current
        // calendar year is rejected.
        if (storedYear != currentYear) return emptyList()
        val raw = prefs.getString("quarter_tables_json", null) ?: return emptyList()
        val root = JSONArray(raw)
        return (0 until root.length()).map { index ->
            val quarter = root.getJSONObject(index)
            // A quarter without a subjects array gets an empty subject list.
            val subjects = quarter.optJSONArray("subjects") ?: JSONArray()
            QuarterTimetable(
                quarter = quarter.getInt("quarter"),
                subjects = (0 until subjects.length()).map { subjectIndex ->
                    subjects.getJSONObject(subjectIndex).run {
                        // id, title, weekday and period are required, and getString or getInt
                        // throws if one is absent. credits defaults to 2, and quarter is copied
                        // from the enclosing quarter object.
                        Subject(
                            id = getString("id"),
                            title = getString("title"),
                            teacher = optString("teacher"),
                            timetableCode = optString("timetableCode"),
                            classroom = optString("classroom"),
                            weekday = getInt("weekday"),
                            period = getInt("period"),
                            credits = optInt("credits", 2),
                            quarter = quarter.getInt("quarter"),
                            isRemote = optBoolean("isRemote")
                        )
                    }
                }
            )
        }
    }
}
