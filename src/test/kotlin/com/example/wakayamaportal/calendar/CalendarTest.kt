package com.example.wakayamaportal.calendar

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.example.wakayamaportal.testing.Screen
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The calendar's month and day views with university events, deadlines and personal events. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h4000dp")
class CalendarTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val today: LocalDate = LocalDate.now(CalendarCampusZone)
    private lateinit var activity: ComponentActivity
    private lateinit var model: CalendarViewModel

    private fun open(day: Boolean) {
        // The portal's schedule for today: one class in period 1.
        val schedule = JSONObject().put(
            today.format(DateTimeFormatter.BASIC_ISO_DATE),
            JSONArray().put(JSONObject().put("period", "1").put("name", "線形代数学").put("location", "A101").put("startTime", "").put("endTime", "")),
        )
        context.getSharedPreferences("wakayama_tt", Context.MODE_PRIVATE).edit().putString("schedule_data", schedule.toString()).commit()
        Screen.install()
        activity = Robolectric.buildActivity(CalendarActivity::class.java, CalendarActivity.createIntent(context, day)).setup().get()
        model = ViewModelProvider(activity)[CalendarViewModel::class.java]
        settle()
    }

    /** Waits until the view model has finished loading or running a command. */
    private fun settle() {
        repeat(500) {
            Screen.idle(2)
            if (!model.state.value.isProcessing) return Screen.idle()
            Thread.sleep(10)
        }
        error("the calendar kept loading")
    }

    private fun run(command: CalendarCommand, revision: String = model.state.value.revision) {
        model.execute(command, revision)
        settle()
    }

    private fun shown() = Screen.text(activity)
    private fun events(date: LocalDate = today) = model.state.value.days.first { it.date == date }.events

    @Test
    fun personalEventsAreAddedEditedDeletedAndRestored() {
        open(day = false)
        // Month view: picking today's cell shows its agenda.
        Screen.tap("${today.monthValue}月${today.dayOfMonth}日、1件の予定")
        settle()
        assertTrue(shown(), "線形代数学" in shown() && "大学カレンダーの同期済み日です。" in shown())

        // Add through the editor: a title alone makes an all-day personal event on the selected day.
        Screen.tap("個人の予定を追加")
        Screen.type("図書館で勉強", "予定名")
        Screen.tap("保存")
        settle()
        assertTrue(shown(), "図書館で勉強" in shown() && "終日" in shown())

        // A weekly series next month (1st, 8th, 15th); "this and future" from the 8th renames
        // the 8th and 15th only.
        val first = today.withDayOfMonth(1).plusMonths(1)
        model.select(first)
        settle()
        run(CalendarCommand.Add(CalendarEventDraft("ゼミ準備", first, LocalTime.of(10, 0), LocalTime.of(11, 0), CalendarKind.PREPARATION, repeatUntil = first.plusDays(14))))
        val second = events(first.plusDays(7)).single()
        assertTrue(second.canApplyToFuture)
        run(CalendarCommand.Edit(second.id, CalendarEventDraft("ゼミ発表準備", second.date, kind = CalendarKind.PREPARATION), CalendarScope.THIS_AND_FUTURE))
        assertEquals(listOf("ゼミ準備", "ゼミ発表準備", "ゼミ発表準備"), (0L..2L).map { events(first.plusWeeks(it)).single().title })
        model.select(today)
        settle()

        // Delete (soft) and restore from the deleted list.
        val own = events().single { it.title == "図書館で勉強" }
        assertTrue(own.canEdit && !own.canOverride)
        run(CalendarCommand.Delete(own.id))
        assertFalse(shown(), "図書館で勉強" in shown().lines().filterNot { it.startsWith("復元") })
        Screen.tap("削除した個人予定を確認")
        Screen.tap("復元: $today 図書館で勉強")
        settle()
        assertTrue(events().any { it.title == "図書館で勉強" })

        // A command carrying an old revision is refused and reported; nothing changes.
        run(CalendarCommand.Delete(own.id), revision = "stale")
        assertTrue(shown(), "別の画面で予定が更新されました" in shown())
        assertTrue(events().any { it.title == "図書館で勉強" })
    }

    @Test
    fun universityEventsTakePersonalOverridesAndUndo() {
        open(day = true)
        assertTrue(shown(), "日別の予定" in shown() && "大学予定" in shown())
        Screen.tap("個人設定")
        Screen.tap("欠席する予定にする")
        settle()
        assertTrue(shown(), "欠席する予定（個人設定）" in shown())

        // Hide (the personal section stays open), then bring it back from the footer.
        Screen.tap("この予定を非表示")
        settle()
        assertTrue(events().single().hidden)
        Screen.tap("非表示の予定を戻す: 線形代数学")
        settle()
        assertFalse(events().single().hidden)

        // Reschedule to tomorrow afternoon: the event moves, the university's copy is unchanged.
        val id = events().single().id
        run(CalendarCommand.Reschedule(id, today.plusDays(1), LocalTime.of(13, 10), LocalTime.of(14, 40)))
        if (today.plusDays(1).month == today.month) {
            val moved = events(today.plusDays(1)).single { it.id == id }
            assertTrue(moved.personallyRescheduled && moved.plannedAbsent)
        }
        assertTrue(events().none { it.id == id })

        // Undo takes back the last change only; reset clears every override.
        Screen.tap("戻す")
        settle()
        assertTrue(events().single { it.id == id }.plannedAbsent)
        run(CalendarCommand.ResetOverride(id))
        assertFalse(events().single().plannedAbsent)
    }
}
