/*
 * Runs QuizHelperActivity for the course 経済学 against notes saved in setUp, one in 経済学入門 and one in
 * 統計学. openHelper waits until the screen reports 1/1 reference notes, so only one of the two notes
 * is counted. run taps an action, polls until a completion text appears, and returns the whole
 * screen text for assertions. With grantAi, the evidence search, the AI answer and the quiz all
 * complete. Without it, the evidence comes from on-device text matching, and the AI answer shows
 * AiAccess.lockedMessage instead.
 */
package com.example.wakayamaportal.study

import android.content.Context
import com.example.wakayamaportal.ai.AiAccess
import com.example.wakayamaportal.testing.Screen
import com.example.wakayamaportal.testing.StandIns
import com.example.wakayamaportal.testing.grantAi
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The quiz helper: evidence from the course's notes, a question to the AI, an auto quiz (Supabase stand-in). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2000dp")
class QuizHelperTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIns.start()
        Screen.install()
        // Two notes in different courses let the tests check that only the 経済学入門 note is used.
        context.savedNote("経済学入門", "第2回 市場の失敗", "外部性とは市場取引の外で第三者に及ぶ影響である")
        context.savedNote("統計学", "第1回 平均", "平均は総和を個数で割った値")
    }

    private fun openHelper(): QuizHelperActivity =
        Robolectric.buildActivity(QuizHelperActivity::class.java, QuizHelperActivity.createIntent(context, courseName = "経済学"))
            .setup().get().also { activity -> waitFor { "参照ノート 1/1件" in Screen.text(activity) } }

    /**
     * waitFor is expected to fail if the completion text never appears, so a missing result fails
     * here rather than in a later assertion.
     */
    private fun run(activity: QuizHelperActivity, action: String, done: String): String {
        Screen.tap(action)
        waitFor { done in Screen.text(activity) }
        return Screen.text(activity)
    }

    @Test
    fun findsEvidenceAsksAndMakesAQuizOnceAiIsGranted() {
        // Granted before the activity opens, so the screen starts with AI access.
        grantAi(context)
        val activity = openHelper()
        Screen.type("外部性とは何か説明せよ")

        var text = run(activity, "根拠候補を探す", "ノートに基づく回答候補です")
        assertTrue(text, "外部性とは市場取引の外で第三者に及ぶ影響である" in text && "確信度" in text)
        text = run(activity, "根拠ノートを選んで回答", "AI回答を表示しました")
        assertTrue(text, "外部性とは何か説明せよ" in text && "要点を整理" in text)
        text = run(activity, "問題を作る", "小テストを作成しました。")
        assertTrue(text, "# 自動小テスト" in text && "## 選択問題" in text)
    }

    @Test
    fun withoutTheGrantEvidenceFallsBackToLocalMatchesAndAskIsRefused() {
        val activity = openHelper()
        Screen.type("外部性 第三者")
        var text = run(activity, "根拠候補を探す", "端末内の文字一致候補")
        assertTrue(text, "参照したノート: 第2回 市場の失敗" in text)
        // Without the grant, the answer step waits for the locked message, and the success text
        // must then be absent.
        text = run(activity, "根拠ノートを選んで回答", AiAccess.lockedMessage().toString())
        assertTrue(text, "AI回答を表示しました" !in text)

        // The top bar's close asks first while the question holds text, as back does.
        Screen.tap("閉じる")
        assertTrue(Screen.text(activity), "クイズ支援を終了しますか？" in Screen.text(activity))
        assertFalse(activity.isFinishing)
    }
}
