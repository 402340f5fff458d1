/*
 * Drives the hub's Home tab under Robolectric the way a person would, by seeding SharedPreferences
 * first and then tapping and reading screen text through the Screen helpers. HubActivity reads its
 * schedule, commute and onboarding preferences as it opens, so every seeding call must come before
 * openHome. Cards backed by network services need StandIns.start() before launch and are polled
 * with waitFor, not asserted once. Pure functions such as buildCampusTransitRecommendation,
 * searchFeatureCommands, moveLink and holidayName are called directly without opening the hub.
 * tearDown destroys the controller so a hub left from one test cannot change the screen text read
 * by the next.
 */
package com.example.wakayamaportal.hub

import android.app.Activity
import android.content.Context
import com.example.wakayamaportal.storage.PhonePreferences
import com.example.wakayamaportal.testing.Screen
import com.example.wakayamaportal.testing.StandIns
import com.example.wakayamaportal.testing.grantAi
import com.example.wakayamaportal.testing.keepWorkRequests
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Home tab of the hub (schedule, weather, commute, shortcuts), driven as a person would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h3000dp")
class HomeTabTest {
    /**
     * A getter rather than a stored value, so each access returns the application Robolectric set
     * up for the current test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity
    /**
     * Stays null in tests that never call openHome, so tearDown can skip the lifecycle calls for
     * them.
     */
    private var controller: ActivityController<HubActivity>? = null

    @Before
    fun setUp() {
        // The hub schedules its Moodle worker at start; the test's WorkManager only keeps requests.
        keepWorkRequests(context)
        // commit() writes synchronously, so the flag is already stored when the hub later checks
        // whether the first-run guide is finished.
        context.getSharedPreferences("wakayama_shared_onboarding", Context.MODE_PRIVATE).edit().putBoolean("completed", true).commit()
    }

    /** Tokyo's date [offset] days from today, as the store and the Home tab count days. */
    private fun dateKey(offset: Int): String = formatScheduleDateKey(System.currentTimeMillis() + offset * DayMillis)

    /**
     * Offset zero for dateKey, named so the schedule pairs read alongside offsets such as 7.
     */
    private val today = 0

    /** Writes the portal schedule as the portal page does: yyyyMMdd → classes. */
    private fun schedule(vararg days: Pair<Int, List<JSONObject>>) {
        // One JSON object keyed by date key, each value an array of class objects; schedule(today
        // to listOf(a), 7 to listOf(b)) gives two keys, today's and the one seven days on.
        val root = JSONObject()
        days.forEach { (offset, classes) -> root.put(dateKey(offset), JSONArray(classes)) }
        // The whole object replaces schedule_data, so a second call to schedule overwrites the
        // first rather than merging with it.
        context.getSharedPreferences("wakayama_tt", Context.MODE_PRIVATE).edit().putString("schedule_data", root.toString()).commit()
    }

    /**
     * Builds one class entry; the period is stored as text, and start and end default to empty
     * strings when a test does not set them.
     */
    private fun lesson(period: Int, name: String, location: String, start: String = "", end: String = "") =
        JSONObject().put("period", period.toString()).put("name", name).put("location", location).put("startTime", start).put("endTime", end)

    /**
     * Saved trains are one "departure arrival" pair per line, two each way; the recommendation
     * test relies on the 7:30 and 8:00 to-campus trains.
     */
    private fun commute(home: String = "堺") {
        context.getSharedPreferences(TransitPrefsName, Context.MODE_PRIVATE).edit()
            .putBoolean("configured", true).putString("home_station", home)
            .putString("to_campus_schedule", "7:30 8:35\n8:00 9:05").putString("from_campus_schedule", "16:10 17:15\n17:10 18:15")
            .commit()
    }

    /**
     * setup() takes the activity through create, start and resume, and idle(30) lets its first
     * loading settle before any text is read.
     */
    private fun openHome() {
        Screen.install()
        controller = Robolectric.buildActivity(HubActivity::class.java).setup()
        activity = controller!!.get()
        Screen.idle(30)
    }

    /** Closes the hub, so the next test reads only its own screen. */
    @After
    fun tearDown() {
        // With no hub opened the safe calls stop at the null controller and nothing is destroyed.
        controller?.pause()?.stop()?.destroy()
        Screen.idle()
    }

    private fun shown() = Screen.text(activity)

    /**
     * Repeats done until it returns true, passing a limit of 3000 to Screen.waitFor and naming
     * what in the failure message.
     */
    private fun waitFor(what: String, done: () -> Boolean) = Screen.waitFor(activity, what, 3000, done)

    @Test
    fun dayPagerShowsTheSavedScheduleAndSwitchesToTheSecondWeek() {
        // Classes on offsets 0 and 7 put one lesson on each pager page, so the two assertions
        // below tell the weeks apart.
        schedule(
            today to listOf(lesson(1, "線形代数", "A101"), lesson(3, "オンライン英語", "Zoom")),
            // The second week opens on its first day, the store's eighth.
            7 to listOf(lesson(2, "統計学", "B202")),
        )
        openHome()
        val first = shown()
        assertTrue(first, listOf("線形代数", "A101", "1限", "オンライン英語").all { it in first })
        assertFalse(first, "統計学" in first)

        // Switching weeks moves the pager; the idle lets the new page lay out before its text is
        // read.
        Screen.tap("翌週")
        Screen.idle(30)
        assertTrue(shown(), "統計学" in shown() && "B202" in shown())
        Screen.tap("今週")
        assertTrue(shown(), "線形代数" in shown())
    }

    @Test
    fun weatherCardAndSheetUseTheCampusThenASearchedAndSavedPlace() {
        // The weather and place-search answers come from the StandIns services, which must run
        // before the hub asks them.
        StandIns.start()
        // Campus mode is stored before launch, so the first card shows campus weather.
        PhonePreferences(context).saveWeatherMode("CAMPUS")
        openHome()
        waitFor("the campus weather") { "℃" in shown() }

        Screen.tap("天気の詳細を開く")
        waitFor("the weather sheet") { "和歌山大学周辺" in shown() && "7日間の予報" in shown() }

        Screen.tap("地点を編集")
        Screen.type("大阪市", "市町村・地名")
        Screen.tap("地点を検索")
        waitFor("place results") { "国土地理院" in shown() }
        // Picking a result stores the place and switches the weather mode to SAVED; the wait below
        // then checks the card shows that place.
        Screen.tap("大阪府大阪市")
        assertEquals("大阪府大阪市", PhonePreferences(context).place()?.name)
        assertEquals("SAVED", PhonePreferences(context).weatherMode())
        waitFor("the saved place's weather") { "登録地点" in shown() && "大阪府大阪市" in shown() }
    }

    @Test
    fun recommendationComesFromTheSavedOrTheBuiltInTimetable() {
        // A weekday class at 10:50 (period 2), on a date the service calendar knows as a weekday.
        val day = HubScheduleDay("20260511", "5/11", entries = listOf(HubScheduleEntry(2, "解析学", "A101")))
        val now = System.currentTimeMillis()
        commute()
        // Uses only the two trains saved by commute(); 8:00 is picked and the earlier 7:30
        // remains, hence earlierAvailable.
        val saved = buildCampusTransitRecommendation(now, day, loadTransitSettings(context))
        assertNotNull(saved)
        // The latest saved train that still leaves time to walk and the safety buffer.
        assertEquals("08:00", saved!!.train.departureText)
        assertTrue(saved.earlierAvailable)
        // earlierCount = 1 steps one train back from the recommended one, from 08:00 to 07:30.
        assertEquals("07:30", buildCampusTransitRecommendation(now, day, loadTransitSettings(context), earlierCount = 1)!!.train.departureText)

        // Built-in timetables with explicit walking minutes, so the arrival check below can be
        // worked out by hand.
        val builtIn = TransitUserSettings(
            enabled = true, homeStation = "堺", toCampus = SouthernDown, fromCampus = SouthernUp,
            homeStationWalkMinutes = 10, transferWalkMinutes = 8, campusWalkMinutes = 20, returnWalkMinutes = 25,
        )
        val fromBuiltIn = buildCampusTransitRecommendation(now, day, builtIn)!!
        // The arrival text is turned into minutes of the day to compare with the class start.
        val arrival = fromBuiltIn.train.arrivalText.toDayMinute()!!
        // Worked: period 2 starts at 10:50, 650 minutes; 650 - 8 = 642, so with the 20-minute
        // campus walk the train must arrive by 622 minutes, 10:22.
        assertTrue(fromBuiltIn.train.label, arrival + 20 <= 10 * 60 + 50 - 8)
        // An online class is no target, so there is no recommendation.
        assertEquals(null, buildCampusTransitRecommendation(now, HubScheduleDay("20260511", "", entries = listOf(HubScheduleEntry(2, "英語", "オンライン"))), builtIn))
    }

    @Test
    fun returnCardSearchesRoutesShowsTheLiveBusAndTheNankaiOfficialTimetable() {
        StandIns.start()
        // A configured commute and a class today give the return card a route to search.
        commute()
        schedule(today to listOf(lesson(2, "解析学", "A101")))
        openHome()
        Screen.tap("帰宅経路")
        // Waits until the searching label is gone, so the route is read only after the search has
        // ended.
        waitFor("the route search") { "帰宅ルート" in shown() && "検索中" !in shown() }
        assertTrue(shown(), "地図でバスを見る" in shown())
        waitFor("the live bus") { "大学前駅" in shown() && "ごろ着" in shown() }

        Screen.tap("南海公式ページ・バス個別検索を開く")
        // The official timetable section must be open before this button is reachable.
        Screen.tap("公式ダイヤで確認")
        waitFor("the official timetable") { "南海公式の検索結果" in shown() }
        assertTrue(shown(), "南海公式で詳細を開く" in shown())
        // A result opens the section; closing it still folds it away.
        Screen.tap("南海公式・バス個別検索を閉じる")
        assertFalse(shown(), "南海公式の検索結果" in shown())
    }

    @Test
    fun aStationPickedFromTheServicesSuggestionsGivesAReturnRoute() {
        // No commute() here: the home station is set through the form, so the test covers the path
        // a user takes.
        StandIns.start()
        schedule(today to listOf(lesson(2, "解析学", "A101")))
        openHome()
        Screen.tap("その他")
        Screen.tap("同期・通学")
        // The log's line count before typing lets the wait below look only at requests made after
        // it.
        val logged = StandIns.log.readLines().size
        Screen.type("岸和田", "自宅の最寄り駅")
        waitFor("the service's suggestions") { StandIns.log.readLines().drop(logged).any { "places/suggest" in it } }
        // Its answer reaches the list a moment after the service logs the request; it comes after
        // the local list's.
        Thread.sleep(500)
        Screen.idle()
        // Taps the last line starting with the typed name, which after the pause is one from the
        // service's list.
        Screen.tap(shown().lines().last { it.startsWith("岸和田") })
        Screen.tap("保存")

        Screen.tap("ホーム")
        Screen.tap("帰宅経路")
        Screen.tap("今から帰る")
        waitFor("the return route") { "帰宅ルート" in shown() && "検索中" !in shown() }
        // The route header must name the picked station and no failure message may appear.
        assertTrue(shown(), "和歌山大学 → 岸和田 の帰宅ルート" in shown() && "取得できませんでした" !in shown())
    }

    @Test
    fun commuteFormOfTheMoreTabSavesAndDisablesTheSettings() {
        StandIns.start()
        openHome()
        Screen.tap("その他")
        Screen.tap("同期・通学")
        Screen.type("堺", "自宅の最寄り駅")
        // Only the station-to-campus walk is typed; the other walking times are left to the form.
        Screen.type("15", "駅→大学")
        Screen.tap("保存")
        val saved = loadTransitSettings(context)
        assertTrue(saved.enabled)
        assertEquals("堺", saved.homeStation)
        assertEquals(15, saved.campusWalkMinutes)
        // Saved as 25 although the test never typed a return walk.
        assertEquals(25, saved.returnWalkMinutes)

        Screen.tap("通学・帰宅提案")
        Screen.tap("非表示にする")
        // Hiding the card turns enabled off but the test does not clear the station.
        assertFalse(loadTransitSettings(context).enabled)
    }

    @Test
    fun aiDraftIsRefusedWithoutApprovalAndSavedIntoTheCommuteSettingsWhenGranted() {
        StandIns.start()
        // Without AI approval the call yields a failed Result, checked with isFailure rather than
        // by catching an exception.
        val locked = kotlinx.coroutines.runBlocking { requestTransitAiDraft(context, "岸和田", "", emptyList()) }
        assertTrue(locked.isFailure)

        // grantAi stores the approval, so the same request now succeeds and getOrThrow returns the
        // draft.
        grantAi(context)
        val draft = kotlinx.coroutines.runBlocking { requestTransitAiDraft(context, "岸和田", "", emptyList()) }.getOrThrow()
        // Saving the draft enables the commute and stores its to-campus lines, parsed as
        // parseTransitScheduleLines does, as the weekday timetable; dataVerified stays false.
        saveTransitTimetable(context, draft)
        val settings = loadTransitSettings(context)
        assertTrue(settings.enabled)
        assertEquals("岸和田", settings.homeStation)
        assertEquals(parseTransitScheduleLines(draft.toCampusSchedule), settings.toCampus.weekday)
        assertFalse(settings.dataVerified)
    }

    @Test
    fun shortcutsOpenFeaturesSearchFindsThemAndTheEditorAddsAndReordersLinks() {
        openHome()
        Screen.tap("休講・補講")
        // The shortcut starts another screen; the test only checks that one was started.
        assertNotNull(shadowOf(activity).nextStartedActivity)

        Screen.tap("機能を検索")
        // The query matches the grades feature through its keywords, since its title does not
        // contain the typed word, while the ID card feature is filtered out.
        Screen.type("単位", "機能名・キーワード")
        assertTrue(shown(), "成績" in shown())
        assertFalse(shown(), "学生証" in shown())
        Screen.tap("成績")
        assertNotNull(shadowOf(activity).nextStartedActivity)

        Screen.tap("編集")
        Screen.type("シラバス", "追加するリンクの表示名")
        Screen.type("https://example.com/syllabus", "追加するリンクのWeb URL")
        Screen.tap("リンクを追加")
        // The new link is last; one step up puts it before the last built-in one.
        val before = defaultShortcutLinks().size
        Screen.tap("シラバスを上へ")
        Screen.tap("保存")
        val prefs = context.getSharedPreferences("pelbenix_home_shortcuts", Context.MODE_PRIVATE)
        // The saved list is decoded from both stored keys, as the Home tab reads it.
        val saved = decodeShortcutLinks(prefs.getString("config", null), prefs.getString("items", null))
        assertEquals(before + 1, saved.size)
        assertEquals("シラバス", saved[before - 1].label)
        assertEquals("https://example.com/syllabus", saved[before - 1].url)
        assertTrue(shown(), "シラバス" in shown())
    }

    @Test
    fun shortcutRulesRejectBadLinksAndSearchMatchesEveryWord() {
        val commands = listOf(FeatureCommand("成績", "単位 GPA") {}, FeatureCommand("学生証", "身分証") {})
        // Words are matched case-insensitively and in any order, and extra spaces are ignored: "
        // gpa  単位 " still finds the grades command.
        assertEquals(listOf("成績"), searchFeatureCommands(commands, " gpa  単位 ").map { it.title })
        // A query of only spaces filters nothing and returns both commands.
        assertEquals(2, searchFeatureCommands(commands, " ").size)
        // runCatching turns the thrown rejection into a failure: a javascript: link and a URL with
        // user info are both refused.
        assertTrue(runCatching { validateShortcutUrl("javascript:alert(1)") }.isFailure)
        assertTrue(runCatching { validateShortcutUrl("https://user@example.com/") }.isFailure)
        val links = defaultShortcutLinks()
        // Moving the first link up has nowhere to go and returns an equal list; moving index 1 up
        // puts it first.
        assertEquals(links, links.moveLink(0, -1))
        assertEquals(links[1], links.moveLink(1, -1)[0])
    }

    @Test
    fun aSubstituteHolidayFollowsTheWholeRunOfHolidaysAfterASunday() {
        // 3 May 2026 is a Sunday and 4 and 5 May are holidays too, so 6 May is the substitute.
        assertEquals("振替休日", HubScheduleDay("20260506", "5/6").holidayName())
        // The day after the substitute holiday has no holiday name, so the run ends there.
        assertEquals(null, HubScheduleDay("20260507", "5/7").holidayName())
    }
}
