/*
 * Drives the memo-to-report feature through ReportController, and in the first test through
 * MemoReportActivity. AI access is switched on and off through SharedPreferences, and the
 * controller singleton is cleared to simulate a new process. setUp starts StandIns, clears the
 * singleton and writes a student profile, so each test begins with a controller loaded from disk.
 * Tests call the controller or tap the screen, then poll state.value until it is loaded, idle and
 * no longer saving. Drafts persist through ReportDraftStore in filesDir/memo-report, which the
 * last test writes to directly.
 */
package com.example.wakayamaportal.report

import android.content.Context
import com.example.wakayamaportal.study.StudyNoteStore
import com.example.wakayamaportal.testing.Screen
import com.example.wakayamaportal.testing.StandIns
import java.io.File
import org.json.JSONObject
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
import org.robolectric.annotation.GraphicsMode

/** The memo-to-report writer: generate, questions, background, presets, save to notes, the draft across restarts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MemoReportTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIns.start()
        // Cleared in setUp, because the singleton would otherwise carry over from an earlier test
        // in the same JVM.
        restartProcess()
        context.getSharedPreferences("wakayama_user_profile", Context.MODE_PRIVATE).edit()
            .putString("student_id", "A1234567").putString("backup_key_hash", "cd".repeat(32)).commit()
    }

    /** A new process: the controller singleton is built again from what is on disk. */
    private fun restartProcess() {
        ReportController::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun grantAi() {
        // Tests that skip this call run with AI locked, as the first tap in
        // generatesADraftBehindTheGateAndSavesItToNotes shows.
        context.getSharedPreferences("wakayama_ai_access", Context.MODE_PRIVATE).edit().putBoolean("unlocked", true).commit()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Up to 1500 rounds of about 10 ms real time each, so roughly fifteen seconds before
        // error() fails the test.
        repeat(1_500) {
            if (condition()) return
            // One frame of the fake clock as well, so the controller's 300 ms save debounce can elapse.
            Screen.idle(1)
            Thread.sleep(10)
        }
        error("timed out")
    }

    private fun loadedController(): ReportController =
        ReportController.get(context).also { controller -> waitFor { controller.state.value.loaded } }

    /**
     * Waits until no request is running and the saving message has gone, so a pending save has
     * finished.
     */
    private fun ReportController.settle() = waitFor { !state.value.busy && state.value.message != "保存中…" }

    @Test
    fun generatesADraftBehindTheGateAndSavesItToNotes() {
        Screen.install()
        val activity = Robolectric.buildActivity(MemoReportActivity::class.java).setup().get()
        val controller = loadedController()
        Screen.idle()
        Screen.type("市場の失敗には外部性がある。公共財は市場で供給されにくい。", "元メモ")
        // Lets the typed memo's debounced save finish before the generate buttons are tapped.
        controller.settle()

        // Locked: nothing is sent and the draft stays empty.
        Screen.tap("AIで下書きを作成")
        Screen.tap("作成する")
        // The locked path only sets this message; no draft is generated.
        assertTrue(controller.state.value.message.startsWith("AI機能は承認済み"))

        grantAi()
        Screen.tap("AIで下書きを作成")
        Screen.tap("作成する")
        controller.settle()
        val draft = controller.state.value.document.draft
        assertTrue(draft.body, "公共財は市場で供給されにくい" in draft.body)
        // No target was typed, so the draft records 1000, and the screen shows that figure.
        assertEquals(1000, draft.generatedTarget)
        Screen.idle()
        assertTrue(Screen.text(activity).contains("指定 1000字程度"))

        Screen.type("経済学入門", "科目名")
        Screen.tap("学習ノートに保存")
        controller.settle()
        assertEquals("学習ノートに保存しました。", controller.state.value.message)
        // savedNoteId is set only after saving, and !! fails the test when it is missing.
        val note = StudyNoteStore(context).loadNote(controller.state.value.document.draft.savedNoteId!!)!!
        assertEquals("memo_report", note.noteType)
        assertEquals(draft.body, note.shortSummary)
        assertEquals("経済学入門", note.courseName)
    }

    @Test
    fun asksQuestionsAndOrganizesTheBackground() {
        grantAi()
        val controller = loadedController()
        controller.update { it.copy(input = it.input.copy(memo = "ゼミで地域の商店街を調査した。空き店舗が増えている。")) }
        controller.update { it.copy(interview = it.interview.copy(enabled = true)) }
        controller.questions()
        controller.settle()
        val interview = controller.state.value.document.draft.interview
        assertEquals(3, interview.questions.size)
        // current() is true while the questions still match the draft's base input.
        assertTrue(interview.current(controller.state.value.document.draft.baseInput(controller.state.value.document.library)))

        // A changed memo makes the questions stale: generating is refused, the answers stay.
        controller.update { it.copy(interview = it.interview.copy(questions = it.interview.questions.map { q -> q.copy(answer = "店主に話を聞いた") })) }
        controller.update { it.copy(input = it.input.copy(memo = it.input.memo + "駐車場も少ない。")) }
        controller.generate()
        // generate is refused while the questions are stale, and the typed answers are kept.
        assertTrue(controller.state.value.message.startsWith("入力が変わっています"))
        assertEquals("店主に話を聞いた", controller.state.value.document.draft.interview.questions.first().answer)

        controller.updateDocument { it.copy(backgroundInput = "高校で生徒会長を務めた。\n商店街のイベントを手伝った。") }
        controller.organizeBackground()
        controller.settle()
        val career = controller.state.value.document.library.careers.single()
        assertEquals("背景の整理", career.title)
        // Each line of backgroundInput becomes one entry of a single career titled 背景の整理.
        assertEquals(listOf("高校で生徒会長を務めた。", "商店街のイベントを手伝った。"), career.entries.map { it.text })
    }

    @Test
    fun savesAppliesAndDeletesPresets() {
        val controller = loadedController()
        controller.update { it.copy(input = it.input.copy(memo = "今回のメモ", style = "論述的", ending = "です・ます", target = "2000"), promptName = "ゼミ用") }
        // update returns the lambda's Boolean; savePrompt gives true when the preset was saved.
        assertTrue(controller.update { it.savePrompt() })
        val preset = controller.state.value.document.draft.savedPrompts.single()
        // The preset keeps the format, not this report's memo.
        assertEquals("", preset.settings.memo)
        assertEquals("論述的", preset.settings.style)

        controller.update { it.copy(input = it.input.copy(memo = "次のメモ", style = "標準的なレポート", target = "800")) }
        controller.update { it.applyPrompt(preset.id) }
        val applied = controller.state.value.document.draft.input
        // Applying the preset replaces style, ending and target but keeps the memo currently
        // typed.
        assertEquals(listOf("次のメモ", "論述的", "です・ます", "2000"), listOf(applied.memo, applied.style, applied.ending, applied.target))

        // A second preset with the same name as another one is refused.
        controller.update { it.copy(selectedPromptId = null) }
        assertFalse(controller.update { it.savePrompt() })
        controller.update { it.deletePrompt(preset.id) }
        assertTrue(controller.state.value.document.draft.savedPrompts.isEmpty())
    }

    @Test
    fun keepsTheDraftAcrossRestartsAndRecoversAnAnsweredRequest() {
        val controller = loadedController()
        controller.update { it.copy(input = it.input.copy(memo = "再起動しても残るメモ"), title = "第5回レポート") }
        // flush writes at once instead of waiting out the debounce, so the draft is on disk before
        // the simulated restart.
        controller.flush()
        controller.settle()

        restartProcess()
        val restarted = loadedController()
        assertEquals("再起動しても残るメモ", restarted.state.value.document.draft.input.memo)
        assertEquals("第5回レポート", restarted.state.value.document.draft.title)

        // A request whose answer was kept but not applied before the process died is applied on load.
        val store = ReportDraftStore(File(context.filesDir, "memo-report"))
        // Marks request-1 as pending, as if the process died after sending it.
        store.save(store.load().copy(pending = "request-1", pendingKind = "report"))
        store.saveResult("request-1", JSONObject().put("body", "復元された本文"))
        restartProcess()
        val recovered = loadedController().state.value.document
        assertNull(recovered.pending)
        // On load, the kept result is applied to the body and pending is cleared.
        assertEquals("復元された本文", recovered.draft.body)
    }
}
