/*
 * Drives StudyNotesActivity under Robolectric with notes created through savedNote, reading what
 * is shown through Screen.text. One test browses, searches, filters by review state and sorts,
 * then opens the review queue as a separate activity. A second edits the memo, review flag, title
 * and course from a note's detail screen and deletes the note. After each of those steps it checks
 * StudyNoteStore, including the deletion record it leaves. A third works on StudyNotesViewModel
 * directly to check that a memo changed in the store after loading is reported as a conflict and
 * left untouched.
 */
package com.example.wakayamaportal.study

import android.content.Context
import com.example.wakayamaportal.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The study notes screen: browse, search, review filter, sort, review queue, and a note's detail. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class StudyNotesScreenTest {
    private val context: android.app.Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Screen.install()

    /**
     * Returns the controller rather than the activity, so a test can later pause, stop and destroy
     * the screen it started.
     */
    private fun start(intent: android.content.Intent) =
        Robolectric.buildActivity(StudyNotesActivity::class.java, intent).setup().also { Screen.idle(30) }

    private fun open(intent: android.content.Intent): StudyNotesActivity = start(intent).get()

    @Test
    fun browsesSearchesFiltersSortsAndOpensTheReviewQueue() {
        val first = context.savedNote("経済学入門", "第1回 需要と供給", "需要曲線は右下がり")
        val second = context.savedNote("経済学入門", "第2回 市場の失敗", "外部性が市場を歪める")
        val third = context.savedNote("統計学", "第1回 平均と分散", "分散はばらつきの尺度")
        // Marking the second note reviewed leaves two unreviewed notes, which both the filter and
        // the review queue rely on.
        StudyNoteStore(context).updateReviewed(second.id, true)

        val screen = start(StudyNotesActivity.createIntent(context))
        val activity = screen.get()
        var text = Screen.text(activity)
        assertTrue(text, "経済学入門" in text && "統計学" in text && "3件表示" in text)
        assertTrue(text, "授業回 2 / ノート 2 / 未復習 1" in text)

        Screen.type("市場", "内容検索")
        text = Screen.text(activity)
        // Only the second note contains 市場, so one note is shown and the 統計学 course disappears.
        assertTrue(text, "1件表示" in text && "統計学" !in text)
        Screen.tap("検索・条件をリセット")

        Screen.tap("未復習")
        // The unreviewed filter shows 2 of the 3 notes in scope.
        assertTrue(Screen.text(activity), "2件表示 / 対象 3件・未復習 2件" in Screen.text(activity))
        Screen.tap("すべて")

        // Inside a course: lessons, then the order menu.
        Screen.tap("経済学入門")
        Screen.tap("並び順: 新しい順")
        Screen.tap("古い順")
        text = Screen.text(activity)
        // indexOf returns −1 for missing text, so the range check fails unless the first lesson is
        // present and appears before the second.
        assertTrue(text, text.indexOf("第1回 需要と供給") in 0 until text.indexOf("第2回 市場の失敗"))

        // The review queue: unreviewed notes only, oldest first, in one list.
        screen.pause().stop().destroy()
        val queue = open(StudyNotesActivity.reviewIntent(context))
        text = Screen.text(queue)
        // The reviewed second note must be left out of the queue.
        assertTrue(text, "ノート一覧" in text && "第2回 市場の失敗" !in text)
        // The first note was saved before the third, so oldest first places it higher.
        assertTrue(text, text.indexOf(first.lessonTitle) in 0 until text.indexOf(third.lessonTitle))
    }

    @Test
    fun noteDetailSavesMemoAndEditsTheNote() {
        context.savedNote("統計学", "第5回 推定", "点推定と区間推定")
        val note = context.savedNote("経済学入門", "第3回 まとめ", "余剰分析", videoCount = 2, noteType = "recording", audioDeleted = false)
        val store = StudyNoteStore(context)
        val activity = open(StudyNotesActivity.createIntent(context, note.id))
        assertTrue(Screen.text(activity), "余剰分析" in Screen.text(activity))

        Screen.type("試験に出る", "自分メモ")
        Screen.tap("メモを保存")
        waitFor { "メモを保存しました" in Screen.text(activity) }
        // The memo is read back from a new StudyNoteStore, so the check shows the text was
        // persisted and not just displayed.
        assertEquals("試験に出る", store.loadNote(note.id)?.userMemo)

        // The menu's actions and their dialogs.
        Screen.tap("メニュー")
        Screen.tap("復習済みにする")
        waitFor { "復習状態を保存しました" in Screen.text(activity) }
        assertTrue(store.loadNote(note.id)!!.isReviewed)
        Screen.tap("メニュー")
        Screen.tap("タイトル編集")
        Screen.type("第3回 余剰のまとめ", "講義タイトルを入力")
        Screen.tap("変更")
        waitFor { "名前を変更しました" in Screen.text(activity) }
        assertEquals("第3回 余剰のまとめ", store.loadNote(note.id)?.lessonTitle)
        Screen.tap("メニュー")
        Screen.tap("講義メタ編集")
        // Choosing 統計学 in the meta editor moves the note to that course.
        Screen.tap("統計学")
        waitFor { "科目を変更しました" in Screen.text(activity) }
        assertEquals("統計学", store.loadNote(note.id)?.courseName)

        Screen.tap("このノートを削除")
        Screen.tap("削除")
        waitFor { "ノートを削除しました" in Screen.text(activity) }
        assertNull(store.loadNote(note.id))
        // Deletion both removes the note and records its id among the deleted-note tombstones.
        assertTrue(note.id in store.loadDeletedNoteTombstones())
        assertFalse(Screen.text(activity).contains("余剰分析"))
    }

    /** The view model's memo save against a memo another device changed meanwhile. */
    @Test
    fun aMemoChangedElsewhereIsAConflictAndNeverOverwritten() {
        val note = context.savedNote("経済学入門", "第4回 独占", "独占価格")
        val store = StudyNoteStore(context)
        val model = StudyNotesViewModel(context, androidx.lifecycle.SavedStateHandle())
        model.initialize(note.id)
        model.refresh()
        // Polls until the model has loaded the note and built a memo draft, since the steps below
        // edit that draft.
        waitFor { model.state.value.loaded && model.state.value.draft != null }

        model.memo("端末の下書き")
        // Writes to the store directly after the draft was started, as another device's edit
        // would.
        store.updateMemo(note.id, "別端末のメモ")
        // The save finds a stored memo different from the one the draft began from. It reports a
        // conflict holding the stored memo, keeps the draft text, and leaves the store unchanged.
        model.saveMemo()
        waitFor { model.state.value.conflict != null }
        assertEquals("別端末のメモ", model.state.value.conflict?.userMemo)
        assertEquals("端末の下書き", model.state.value.draft?.text)
        assertEquals("別端末のメモ", store.loadNote(note.id)?.userMemo)

        // Adopting the latest memo replaces the draft with the stored text and marks it as not
        // dirty.
        model.useLatestMemo()
        assertEquals("別端末のメモ", model.state.value.draft?.text)
        assertFalse(model.state.value.draft!!.dirty)
    }
}
