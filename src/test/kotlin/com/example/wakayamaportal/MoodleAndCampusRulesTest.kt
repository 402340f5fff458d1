/*
 * Checks the URL and title helpers used for Moodle pages: telling launch pages and lecture-video
 * hosts apart from course pages, spotting Microsoft-hosted video, taking a course id from a query
 * and cleaning page titles. A second test builds CampusLoginContinuation and counts toasts through
 * Robolectric's ShadowToast to show that its login notice appears for the login host only.
 */
package com.example.wakayamaportal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The URL and title rules the browser's Moodle and login helpers rest on. */
@RunWith(RobolectricTestRunner::class)
class MoodleAndCampusRulesTest {
    @Test
    fun videoPagesAreToldFromCoursePagesAndTitlesAreCleaned() {
        // One course URL serves three checks: it is neither a launch page nor a video host, and
        // its id parameter gives "12" while the section parameter is ignored.
        val course = "$MOODLE/course/view.php?id=12&section=2"
        assertFalse(isMoodleVideoLaunchUrl(course))
        assertTrue(isMoodleVideoLaunchUrl("$MOODLE/mod/lti/launch.php?id=3"))
        assertFalse(isMoodleLectureVideoHost("moodle2026.wakayama-u.ac.jp", course))
        assertTrue(isMoodleLectureVideoHost("evp.center.wakayama-u.ac.jp", "https://evp.center.wakayama-u.ac.jp/ms/play/1"))
        // Both URLs share a host, so the host alone does not decide: the PDF path is rejected and
        // the .mp4 path accepted.
        assertFalse(isMicrosoftVideoUrl("https://uni.sharepoint.com/sites/x/Shared%20Documents/notes.pdf"))
        assertTrue(isMicrosoftVideoUrl("https://uni.sharepoint.com/sites/x/lecture.mp4"))
        assertEquals("12", extractMoodleCourseId(course))
        // Runs of spaces collapse to one and the site suffix after the bar is dropped.
        assertEquals("第5回 統計学", cleanMoodleSourceTitle("第5回   統計学 | 【和歌山大学】Moodle2026"))
        // A URL passed as a title cleans to an empty string.
        assertEquals("", cleanMoodleSourceTitle("https://example/hls/playlist.m3u8"))
        // The match ignores the site suffix on one side.
        assertTrue("統計学".isSameMoodleTitleAs("統計学 【和歌山大学】Moodle2026"))
    }

    @Test
    fun onlyLoginPagesShowTheLoginNotice() {
        // The callback is empty; only the toasts are checked.
        val login = CampusLoginContinuation(RuntimeEnvironment.getApplication(), CAMPUS_HOME_URL) {}
        login.maybeShowLoginRequiredNotice(null, CAMPUS_HOME_URL)
        assertEquals(0, ShadowToast.shownToastCount())
        login.maybeShowLoginRequiredNotice(null, "https://uwalogin.wakayama-u.ac.jp/idp/profile/SAML2")
        // ShadowToast counts for the whole test, so 1 here means only the second call showed a
        // notice.
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
