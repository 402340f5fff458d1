/*
 * Drives TimetableActivity through Screen and checks what it shows, what it stores in the
 * timetable cache preferences, and which activities it starts. Sync runs without a network. The
 * test finds the hidden WebView the activity adds, fires its client's onPageFinished, and answers
 * the last evaluateJavascript callback with a JSON page built by page and subject. Pages are
 * answered one quarter at a time, in the order the scraper loads them. Tests that need a saved
 * timetable write the cache with saveTimetable before opening the activity. Screen.install must
 * run before the activity is built so its Compose roots are tracked.
 */
package com.example.wakayamaportal.timetable

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.example.wakayamaportal.MainActivity
import com.example.wakayamaportal.campusmap.CampusMapActivity
import com.example.wakayamaportal.storage.PhonePreferences
import com.example.wakayamaportal.testing.Screen
import java.time.Duration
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The timetable screen, its hidden-WebView sync, and the subject colour / details / syllabus / map links. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
class TimetableTest {
    /**
     * Read on each use so it is the Application of the current test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The first page a sync loads. The fake pages link the other quarters as this URL plus "&q=N".
     */
    private val base = "https://kmags.wakayama-u.ac.jp/campusweb/campussquare.do?_flowId=RSW0001000-flow"

    /**
     * Screen.install must come before setup so the activity's Compose views are tracked; the 20
     * frames let the first composition settle.
     */
    private fun open(): Activity {
        Screen.install()
        return Robolectric.buildActivity(TimetableActivity::class.java).setup().get().also { Screen.idle(20) }
    }

    /**
     * Depth-first search of the decor view for the first WebView. It returns null once the scraper
     * has been removed, which the sync test checks.
     */
    private fun scraperView(activity: Activity): WebView? {
        fun find(view: View): WebView? = when (view) {
            is WebView -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView)
    }

    /** What the page script returns for one quarter page (see the scraper's extractor). */
    private fun page(quarter: Int, vararg subjects: JSONObject, login: Boolean = false): String = JSONObject()
        .put("year", 2026).put("quarter", quarter).put("hasLoginForm", login).put("hasTimetable", !login)
        .put("timetableRowCount", if (login) 0 else 6).put("extractedCellCount", if (login) 0 else 36)
        .put("subjectCount", subjects.size).put("quarterCredits", subjects.size * 2).put("semesterCredits", 8)
        .put("subjects", JSONArray(subjects.toList()))
        .put("quarterLinks", JSONArray((1..4).filter { it != quarter }.map { JSONObject().put("quarter", it).put("url", "$base&q=$it") }))
        .toString()

    /**
     * id and timetableCode combine quarter, weekday and period: quarter 1, weekday 0, period 1
     * gives id 1_0_1_C1 and code C101. The same cell therefore differs from quarter to quarter.
     */
    private fun subject(quarter: Int, title: String, weekday: Int, period: Int) = JSONObject()
        .put("id", "${quarter}_${weekday}_${period}_C$quarter").put("title", title).put("teacher", "山田 太郎")
        .put("timetableCode", "C$quarter$weekday$period").put("classroom", "").put("weekday", weekday).put("period", period)
        .put("credits", 2).put("quarter", quarter).put("isRemote", false)

    /** Finishes one page load in the scraper's WebView and answers its page script with [json]. */
    private fun answer(view: WebView, url: String, json: String) {
        // onPageFinished makes the scraper evaluate its script. The recorded callback then gets
        // the JSON quoted as a JavaScript string, the form in which evaluateJavascript hands a
        // string result back.
        shadowOf(view).webViewClient.onPageFinished(view, url)
        shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(json))
        Screen.idle()
    }

    /**
     * Taps sync and waits 20 frames for the hidden WebView to join the layout, failing the test if
     * none appears.
     */
    private fun startSync(activity: Activity): WebView {
        Screen.tap("時間割を同期")
        Screen.idle(20)
        return scraperView(activity) ?: error("the hidden scraper does not run")
    }

    @Test
    fun syncsFourQuartersThroughTheScraperAndSavesThem() {
        val activity = open()
        assertTrue(Screen.text(activity), "時間割はまだありません" in Screen.text(activity))
        val view = startSync(activity)
        // The first load is the base URL itself.
        assertEquals(base, shadowOf(view).lastLoadedUrl)
        // 哲学 runs through the first semester (2 credits a quarter) but only in the third quarter.
        answer(view, base, page(1, subject(1, "線形代数学", 0, 1), subject(1, "英語コミュニケーション", 2, 3), subject(1, "哲学", 4, 5)))
        // After each answer, the scraper loads the next quarter's link taken from the page's
        // quarterLinks.
        for (quarter in 2..4) {
            // The scraper posts the load of the next quarter's link, then reads that page.
            assertEquals("$base&q=$quarter", shadowOf(view).lastLoadedUrl)
            // 哲学 appears in quarters one to three only.
            val philosophy = if (quarter < 4) arrayOf(subject(quarter, "哲学", 4, 5)) else emptyArray()
            answer(view, "$base&q=$quarter", page(quarter, subject(quarter, "統計学$quarter", 1, 2), *philosophy))
        }
        Screen.idle(20)
        val text = Screen.text(activity)
        assertTrue(text, "時間割のその他の操作" in text && "線形代数学" in text && "英語コミュニケーション" in text)
        val saved = context.getSharedPreferences("wakayama_timetable_cache", Context.MODE_PRIVATE)
        assertEquals(2026, saved.getInt("year", 0))
        val tables = JSONArray(saved.getString("quarter_tables_json", "[]"))
        assertEquals(4, tables.length())
        // Quarters one to three sit at indexes 0 to 2; single fails if a quarter lost or
        // duplicated 哲学.
        val philosophy = (0 until 3).map { quarter ->
            val subjects = tables.getJSONObject(quarter).getJSONArray("subjects")
            (0 until subjects.length()).map(subjects::getJSONObject).single { it.getString("title") == "哲学" }
        }
        // Every page reported 2 credits, yet the third-quarter entry is saved with 1 credit and no
        // 前期 hint.
        assertEquals(listOf(2, 2, 1), philosophy.map { it.getInt("credits") })
        assertEquals(listOf("前期", "前期", ""), philosophy.map { it.getString("syllabusGakkiHint") })
        // A finished sync removes the hidden WebView.
        assertTrue("the scraper left the composition", scraperView(activity) == null)
    }

    @Test
    fun aLoginPageEndsTheSyncAndOffersTheUniversityLogin() {
        val activity = open()
        val view = startSync(activity)
        // A page that reports a login form and no table ends the sync at the first quarter.
        answer(view, base, page(1, login = true))
        assertTrue(Screen.text(activity), "大学へのログインが必要です" in Screen.text(activity))
        Screen.tap("大学にログイン")
        // nextStartedActivity takes the recorded intent off the queue, so each check reads the
        // latest start.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra("open_raw_timetable", false))
    }

    @Test
    fun aPortal401IsLoginRequiredAndASilentPageTimesOut() {
        val activity = open()
        var view = startSync(activity)
        // A main-frame GET of the base URL: the request the 401 below is reported for.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(base)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A 401 on that request ends the sync with the login message, with no page script run.
        shadowOf(view).webViewClient.onReceivedHttpError(view, request, android.webkit.WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", emptyMap(), null))
        Screen.idle()
        assertTrue(Screen.text(activity), "大学へのログインが必要です" in Screen.text(activity))

        view = startSync(activity)
        // Nothing answers: the run's single 90-second deadline fails it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(91))
        Screen.idle()
        val text = Screen.text(activity)
        assertTrue(text, "大学システムの応答を待ちましたが" in text)
        // A timeout shows its own message and does not offer the university login.
        assertFalse(text, "大学にログイン" in text)
    }

    /**
     * Writes the same keys a sync stores: one quarter-1 subject on weekday 0, period 1, room A101,
     * code A1001, and three empty quarters.
     */
    private fun saveTimetable() {
        val subjects = JSONArray()
            .put(JSONObject().put("id", "1_0_1").put("title", "線形代数学").put("teacher", "山田 太郎").put("timetableCode", "A1001")
                .put("classroom", "A101").put("weekday", 0).put("period", 1).put("credits", 2).put("quarter", 1))
        val tables = JSONArray((1..4).map { q -> JSONObject().put("quarter", q).put("subjects", if (q == 1) subjects else JSONArray()) })
        context.getSharedPreferences("wakayama_timetable_cache", Context.MODE_PRIVATE).edit()
            .putInt("year", 2026).putString("quarter_tables_json", tables.toString()).commit()
    }

    @Test
    fun subjectColourDetailsSyllabusAndMap() {
        saveTimetable()
        val activity = open()
        Screen.tap("科目の色を変更")
        // The cell's label joins the title with the day and period derived from weekday 0 and
        // period 1.
        Screen.tap("線形代数学 月曜日・1限")
        assertTrue(Screen.text(activity), "科目詳細" in Screen.text(activity))
        Screen.tap("緑")
        // Picking 緑 stores exactly one subject colour, with that ARGB value.
        assertEquals(0xFF276C50L, PhonePreferences(context).colors().values.single())
        Screen.tap("3Dキャンパスマップで見る（北1号館・1階）")
        val map = shadowOf(activity).nextStartedActivity
        assertEquals(CampusMapActivity::class.java.name, map.component?.className)
        // The map receives the raw classroom as its search query, while the button label shows the
        // building and floor.
        assertEquals("A101", map.getStringExtra("campus_map_initial_query"))
        // The grid card opens the syllabus search for the subject.
        Screen.tap("シラバスを開く")
        val syllabus = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, syllabus.component?.className)
        assertEquals("A1001", syllabus.getStringExtra("syllabus_timetable_code"))
        // weekday 0 goes out as day code "1" and quarter 1 as quarter code "4".
        assertEquals("1", syllabus.getStringExtra("syllabus_day_code"))
        assertEquals("4", syllabus.getStringExtra("syllabus_quarter_code"))
    }

    @Test
    fun aRejectedQuarterFailsTheWholeSyncAndKeepsTheSavedTimetable() {
        saveTimetable()
        val activity = open()
        // With a saved timetable the sync sits in the menu.
        Screen.tap("時間割のその他の操作")
        val view = startSync(activity)
        // A payload whose year differs from the first quarter's is refused, so four quarters
        // still end as NO_TIMETABLE.
        answer(view, base, page(1, subject(1, "解析学", 0, 2)))
        // Only this page's year differs from quarter one's, yet the whole run ends as a failure.
        answer(view, "$base&q=2", JSONObject(page(2, subject(2, "統計学", 1, 2))).put("year", 2025).toString())
        answer(view, "$base&q=3", page(3, subject(3, "統計学", 1, 2)))
        answer(view, "$base&q=4", page(4, subject(4, "統計学", 1, 2)))
        val text = Screen.text(activity)
        assertTrue(text, "すべてのクォーターの時間割を確認できませんでした。" in text)
        // The saved subject still shows and the synced 解析学 does not, so the failed run left the
        // stored timetable as it was.
        assertTrue(text, "線形代数学" in text && "解析学" !in text)
    }
}
