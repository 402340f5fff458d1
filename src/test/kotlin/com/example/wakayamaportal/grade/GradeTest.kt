package com.example.wakayamaportal.grade

import android.app.Activity
import android.webkit.CookieManager
import com.example.wakayamaportal.MainActivity
import com.example.wakayamaportal.testing.Screen
import com.example.wakayamaportal.testing.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Grade lookup against the portal stand-in (stubs/portal.py): search form, results, file export. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h3000dp")
class GradeTest {
    private lateinit var activity: Activity

    /** Waits until [what] shows and no page is loading. */
    private fun waitFor(what: String) {
        repeat(1000) {
            val text = Screen.text(activity)
            if (what in text && "読み込み中です" !in text) return
            Thread.sleep(10)
            Screen.idle(1)
        }
        error("timed out waiting for $what:\n${Screen.text(activity)}")
    }

    @Test
    fun looksUpGradesAndHandsTheExportToThePortalPage() {
        StandIns.start()
        Screen.install()
        activity = Robolectric.buildActivity(GradeActivity::class.java).setup().get()
        // Without a portal session the lookup asks to log in first.
        waitFor("ログインセッションが見つかりません")
        CookieManager.getInstance().setCookie("https://kmags.wakayama-u.ac.jp", "JSESSIONID=test-session")
        Screen.tap("もう一度読み込む")
        waitFor("全期間")

        Screen.tap("表示")
        waitFor("線形代数学")
        val all = Screen.text(activity)
        assertTrue(all, "4件" in all && "和歌山 学" in all && "データサイエンスへの誘い" in all && "遠隔授業の科目を含みます。" in all)

        // A year and term narrow the search.
        Screen.tap("条件を変えて照会する")
        waitFor("全期間")
        Screen.tap("年度・学期指定")
        Screen.type("2025", "年度（西暦4桁）")
        Screen.tap("後期")
        Screen.tap("表示")
        waitFor("1件")
        val one = Screen.text(activity)
        assertTrue(one, "データサイエンスへの誘い" in one)
        assertFalse(one, "線形代数学" in one)

        // The export is finished by the portal page in the browser, with the same conditions.
        Screen.tap("ファイルに出力")
        val export = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, export.component?.className)
        assertTrue(export.getBooleanExtra("open_raw_grade", false))
        assertEquals("fileOutput", export.getStringExtra("grade_event_id"))
        assertEquals("1", export.getStringExtra("grade_span_type"))
        assertEquals("2025", export.getStringExtra("grade_year"))
        assertEquals("2", export.getStringExtra("grade_term"))
    }

    @Test
    fun theParserReadsTheColumnsByTheirHeaders() {
        // Columns are matched by header, so a reordered table still fills the right fields.
        val page = GradeHtmlParser.parseResultPage(
            "<div id='main-portlet-title'><span>成績照会</span></div><table class='normal'><thead><tr>" +
                "<th>科目</th><th>No.</th><th>合否</th><th>評語</th></tr></thead>" +
                "<tbody><tr><td>統計学</td><td>1</td><td>合</td><td>可</td></tr></tbody></table>",
        )!!
        val row = page.rows.single()
        assertEquals(listOf("統計学", "1", "合", "可", ""), listOf(row.subject, row.number, row.passStatus, row.gradeWord, row.teacher))
        assertFalse(page.isEmpty)
    }
}
