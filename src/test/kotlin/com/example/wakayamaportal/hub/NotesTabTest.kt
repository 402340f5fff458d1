/*
 * Drives the hub's Notes tab as a user would: notes and collections are written through
 * StudyNoteStore, the hub is launched, and Screen taps, types and reads text. Each result is then
 * checked both on screen and in the store. Compose here lays out only when asked, so every read,
 * tap and type goes through settle on both sides. The tests cover search, filtering and course
 * grouping, a reload when a summary job completes, collections built from title series and from
 * selections, edits in the collection detail, scroll keeping when notes are reordered, and the AI
 * gate with its local fallback.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import com.example.wakayamaportal.ai.AiAccess
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStatus
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStore
import com.example.wakayamaportal.media_summary_v2.MediaSummarySourceType
import com.example.wakayamaportal.study.CollectionTextField
import com.example.wakayamaportal.study.StudyNoteStore
import com.example.wakayamaportal.testing.Screen
import com.example.wakayamaportal.testing.StandIns
import com.example.wakayamaportal.testing.grantAi
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Notes tab of the hub, driven as a person would, on a tall screen so every card is composed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h3000dp")
class NotesTabTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * A new StudyNoteStore is built on each access; tests use it both to seed data and to read
     * back what the screen saved.
     */
    private val store get() = StudyNoteStore(context)
    private lateinit var activity: HubActivity

    private fun note(id: String, course: String, title: String, summary: String = "", terms: JSONArray = JSONArray()) {
        val json = JSONObject().put("course_name", course).put("title", title).put("short_summary", summary).put("key_terms", terms)
        // stableId fixes the note's id, so tests can refer to notes and build collections by the
        // ids they pass; the URL is derived from the same id.
        store.saveFromAi(json, title, "https://moodle.example/$id", course, stableId = id)
    }

    private fun openNotes() {
        // Must come before launch, which reads these preferences as the activity starts.
        Hub.setupDone()
        activity = Hub.launch()
        tap(HubTab.NOTES.label)
        // Waiting for the search field means the library has finished loading before a test acts
        // on it.
        waitFor("the library") { "ノートを検索" in shown() }
    }

    /**
     * Compose measures a changed screen (and composes lazy rows) when the view draws, and
     * Robolectric draws no frames, so the activity's compose views are laid out here.
     */
    private fun settle() {
        fun layout(view: View) {
            // measureAndLayoutForTest does the measure and layout pass that a drawn frame would.
            if (view is ViewRootForTest) view.measureAndLayoutForTest()
            if (view is ViewGroup) for (i in 0 until view.childCount) layout(view.getChildAt(i))
        }
        // Two rounds, because the first layout can compose new lazy items or post work, which the
        // idle and the second pass then pick up.
        repeat(2) {
            layout(activity.window.decorView)
            Screen.idle(2)
        }
    }

    private fun shown(): String {
        settle()
        return Screen.text(activity)
    }

    private fun tap(label: String) {
        settle()
        // Settling before the tap makes the target findable; settling after it makes the result
        // readable.
        Screen.tap(label)
        settle()
    }

    private fun type(value: String, field: String? = null) {
        settle()
        Screen.type(value, field)
        settle()
    }

    /**
     * Uses a shorter wait than the 1500 that Hub.waitFor passes.
     */
    private fun waitFor(what: String, done: () -> Boolean) = Screen.waitFor(activity, what, 600, done)

    @Test
    fun librarySearchesFiltersGroupsByCourseAndReloadsWhenASummaryFinishes() {
        note("n1", "線形代数", "行列の積")
        note("n2", "統計学", "検定の考え方")
        store.saveCollection("線形代数", "線形代数 前半", listOf("n1"))
        openNotes()
        // shown() is also the failure message, so a failing check prints the whole screen text.
        assertTrue(shown(), listOf("行列の積", "検定の考え方", "線形代数 前半").all { it in shown() })

        type("検定")
        assertTrue("検定の考え方" in shown())
        assertFalse("行列の積" in shown())
        // Typing an empty string clears the query before the filter checks.
        type("")

        tap("ノートの絞り込み")
        tap("まとめ")
        assertTrue("線形代数 前半" in shown())
        assertFalse("検定の考え方" in shown())
        tap("ノートの絞り込み")
        tap("すべて")

        tap("科目別")
        // Line breaks are removed first, since the count text can be split over lines.
        assertTrue(shown(), "線形代数" in shown() && "統計学" in shown() && "2件・まとめ1" in shown().replace("\n", ""))
        tap("最近")

        // A note saved by a finished summary job shows up without leaving the tab.
        repeat(50) { Thread.sleep(10); Screen.idle(1) } // the first poll of the summary jobs
        note("n3", "統計学", "推定の基礎")
        // Saved after that poll, n3 must not appear yet; it appears only after the job below
        // completes.
        assertFalse("推定の基礎" in shown())
        val jobs = MediaSummaryJobStore(context)
        val job = jobs.createJob(MediaSummarySourceType.RECORDING, emptyList(), "録音", "統計学", "", "")
        // Only the status changes, to COMPLETED; the job has no input files, so the reload follows
        // the status change alone.
        jobs.updateJob(job.jobId) { it.copy(status = MediaSummaryJobStatus.COMPLETED) }
        waitFor("the reload after the summary finished") { "推定の基礎" in shown() }
    }

    @Test
    fun courseViewCreatesCollectionsFromTitleSeriesAndFromSelectedNotes() {
        note("a1", "線形代数", "行列 (1/2)")
        note("a2", "線形代数", "行列 (2/2)")
        note("a3", "線形代数", "固有値")
        openNotes()
        tap("科目別")
        tap("開く")

        assertTrue(shown(), "まとめ候補があります" in shown())
        tap("まとめを作成する")
        val series = store.loadCollections().single()
        assertEquals("行列", series.title)
        // The series suggestion takes a1 and a2 in part order and leaves out a3, whose title has
        // no part marker.
        assertEquals(listOf("a1", "a2"), series.noteIds)
        assertFalse("まとめ候補があります" in shown())

        tap("まとめる")
        tap("固有値")
        tap("行列 (1/2)")
        tap("選択した2件でまとめを作成")
        assertTrue("まとめ生成" in shown())
        tap("作成")
        // The second collection is told apart from the first by id.
        val manual = store.loadCollections().single { it.id != series.id }
        assertEquals("線形代数 まとめ", manual.title)
        // The notes were tapped a3 first, then a1, yet the collection stores them as a1, a3, and
        // its title is the course name followed by まとめ.
        assertEquals(listOf("a1", "a3"), manual.noteIds)
    }

    @Test
    fun collectionDetailSavesTitleAndMemoThroughTheConflictMarksReviewedReordersAndDeletes() {
        note("c1", "線形代数", "第1回", "行列の積は行と列を掛けて足し合わせる。", JSONArray().put(JSONObject().put("term", "行列積").put("meaning", "行と列の内積")))
        note("c2", "線形代数", "第2回", "逆行列は積が単位行列になる行列である。")
        val id = store.saveCollection("線形代数", "前半まとめ", listOf("c1", "c2")).id
        // Rereads the store on every call, so each assertion sees what the screen has saved by
        // then.
        fun stored() = store.loadCollections().single { it.id == id }
        openNotes()
        tap("前半まとめ")
        assertTrue(shown(), "行列積: 行と列の内積" in shown())

        tap("名前を編集")
        type("前半のまとめ", "名前")
        tap("名前を保存")
        assertEquals("前半のまとめ", stored().title)

        // The memo changed elsewhere after this screen read it: saving asks which text wins.
        store.saveCollectionText(id, CollectionTextField.MEMO, "", "別の端末のメモ")
        type("自分のメモ", "メモ")
        tap("保存")
        assertTrue(shown(), "別の変更と競合しています" in shown())
        // Until a side is chosen, the stored memo keeps the other text.
        assertEquals("別の端末のメモ", stored().userMemo)
        tap("自分の入力で保存")
        assertEquals("自分のメモ", stored().userMemo)

        tap("復習済みにする")
        // Marking the collection reviewed also marks each of its notes; the store holds only c1
        // and c2.
        assertTrue(stored().isReviewed && store.loadNotes().all { it.isReviewed })

        tap("並べ替え")
        tap("第1回を下へ移動")
        // Moving the first of two notes down swaps them.
        assertEquals(listOf("c2", "c1"), stored().noteIds)

        assertFalse("授業まとめ" in shown())
        tap("全文を開く")
        assertTrue(shown(), "授業まとめ" in shown())

        tap("まとめを削除")
        tap("削除する")
        assertTrue(store.loadCollections().isEmpty())
        // Deleting the collection leaves both of its notes in the store.
        assertEquals(2, store.loadNotes().size)
    }

    /** How far the notes list is scrolled, as its semantics report it. */
    private fun listScroll(): Float {
        settle()
        // Settling first makes the offset reflect the latest layout.
        return Screen.scrollOffset()
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp")
    fun aCollectionScrolledDownKeepsItsPlaceWhenItsNotesAreReordered() {
        (1..8).forEach { note("s$it", "線形代数", "第${it}回", "第${it}回では行列の性質を確かめた。") }
        store.saveCollection("線形代数", "通しまとめ", (1..8).map { "s$it" })
        openNotes()
        tap("通しまとめ")
        tap("並べ替え")
        Screen.scrollTo("第7回を下へ移動")
        val scrolled = listScroll()
        assertTrue(scrolled > 0f)
        tap("第7回を下へ移動")
        // indexOf returns -1 while 第8回's button is missing, which falls outside the range, so the
        // wait goes on until 第8回 comes before 第7回.
        waitFor("the new order") { shown().indexOf("第8回を下へ移動") in 0 until shown().indexOf("第7回を下へ移動") }
        // The same place, give or take a row's height change: not back at the top.
        assertEquals(scrolled, listScroll(), 50f)
    }

    @Test
    fun reportPackAndEvidenceSearchUseTheAiOnlyBehindTheGateWithALocalFallback() {
        StandIns.start()
        note("r1", "線形代数", "第1回", "行列の積は左の行と右の列を掛けて足し合わせる。")
        note("r2", "線形代数", "第2回", "逆行列は積が単位行列になる行列である。")
        val id = store.saveCollection("線形代数", "前半まとめ", listOf("r1", "r2")).id
        openNotes()
        tap("前半まとめ")

        // Locked: the pack is refused, the evidence search falls back to the notes themselves.
        tap("素材パックを作成")
        waitFor("the locked message") { AiAccess.lockedMessage() in shown() }
        // While AI is locked, the pack stays an empty string in the store.
        assertEquals("", store.loadCollections().single().reportMaterialPack)
        tap("開く")
        type("行列の積とは何か", "問題文")
        tap("ノートから根拠を探す")
        waitFor("the local evidence") { "行列の積は左の行と右の列を掛けて足し合わせる。" in shown() }

        // Access is granted with the same screen still open, so the next tap takes the AI path
        // without reopening anything.
        grantAi(context)
        tap("ノートから根拠を探す")
        waitFor("the AI evidence") { "推定回答" in shown() }
        tap("AIに一般回答を聞く")
        waitFor("the general answer") { "AIの一般回答" in shown() && "「行列の積とは何か」について" in shown() }

        tap("素材パックを作成")
        // Polls the store until the saved pack carries its heading.
        waitFor("the saved pack") { store.loadCollections().single { it.id == id }.reportMaterialPack.startsWith("# レポート素材パック") }
        waitFor("the pack preview") { "## 授業テーマ" in shown() }

        // The same search over the whole course, from the course view.
        activity.onBackPressedDispatcher.onBackPressed()
        Screen.idle()
        assertTrue(shown(), "小テスト補助" in shown())
        tap("開く")
        type("逆行列の定義", "問題文")
        tap("ノートから根拠を探す")
        // This question is answered from r2's summary, reached through the course rather than the
        // collection.
        waitFor("the course evidence") { "推定回答" in shown() && "逆行列は積が単位行列になる行列である。" in shown() }
    }
}
