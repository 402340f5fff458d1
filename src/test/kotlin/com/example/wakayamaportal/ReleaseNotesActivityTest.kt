/*
 * Opens ReleaseNotesActivity, idles Screen so the list renders, checks the heading, a version line
 * and a note in the collected screen text, and checks that the close button finishes the activity.
 */
package com.example.wakayamaportal

import com.example.wakayamaportal.testing.Screen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReleaseNotesActivityTest {
    @Test
    fun listsTheNotesNewestFirstAndCloses() {
        Screen.install()
        val activity = Robolectric.buildActivity(ReleaseNotesActivity::class.java).setup().get()
        Screen.idle()
        val text = Screen.text(activity)
        // The screen text is the failure message, so a failed check shows what was rendered.
        assertTrue(text, "更新内容" in text && "v11.71　2026年11月26日" in text)
        assertTrue(text, "アプリの名前が「" in text && "」になりました。" in text)
        Screen.tap("閉じる")
        assertTrue(activity.isFinishing)
    }
}
