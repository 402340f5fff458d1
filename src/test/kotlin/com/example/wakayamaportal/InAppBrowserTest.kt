/*
 * Exercises MainActivity's in-app browser under Robolectric. It calls the browser's WebViewClient,
 * WebChromeClient, download listener and AndroidBridge object directly, with the URLs and answers
 * a page would produce. It then checks loaded URLs, shown text, preferences, toasts, notifications
 * and started intents. RecordingShadowWebView captures the scripts the activity evaluates, so a
 * test finds a script by a marker substring and answers it through its callback. Tests that reach
 * the network start StandIns and read its request log, and one test serves a stream from a local
 * HTTP server.
 */
package com.example.wakayamaportal

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import android.widget.ImageView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.WorkManager
import com.example.wakayamaportal.hub.HubActivity
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStatus
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStore
import com.example.wakayamaportal.media_summary_v2.MediaSummarySourceType
import com.example.wakayamaportal.study.StudyNotesActivity
import com.example.wakayamaportal.testing.StandIns
import com.example.wakayamaportal.testing.keepWorkRequests
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The in-app browser's jobs, driven through the WebView callbacks and the page bridge as a page would. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class InAppBrowserTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * A getter that returns a lambda. Each call reads, from the given activity's WebView, the
     * object registered as the JavaScript interface named AndroidBridge.
     */
    private val bridge get() = { a: MainActivity -> shadowOf(a.web).getJavascriptInterface("AndroidBridge") as PortalJavascriptBridge }

    /**
     * Advances the paused main looper by ms of fake time, running any posted work that falls due
     * within it.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * For background work that later posts to the main thread. Each of up to 300 rounds sleeps 50
     * ms of real time and then advances the looper 50 ms. The condition therefore gets about 15
     * seconds before the test fails with the description given.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(300) {
            if (condition()) return
            Thread.sleep(50)
            idle(50)
        }
        error("timed out waiting for $what")
    }

    @Test
    fun b1_browsesWithTheBarRefreshesShowsTheErrorOverlayAndUploads() {
        val activity = launchBrowser {
            putExtra("open_url", "/campusweb/campussquare.do?_flowId=KJW0001100-flow")
            putExtra("return_to_hub", true)
            putExtra("return_label", "ホームへ")
        }
        val web = activity.web
        val root = activity.window.decorView
        val bulletin = "$PORTAL/campusweb/campussquare.do?_flowId=KJW0001100-flow"
        // The relative open_url is resolved against PORTAL before loading.
        assertEquals(bulletin, shadowOf(web).lastLoadedUrl)
        web.pageLoad(bulletin)
        // The page title reported by the chrome client is expected to show in the browser's bar.
        web.webChromeClient!!.onReceivedTitle(web, "掲示板")
        assertTrue(root.shownText(), "掲示板" in root.shownText())

        // The bar's reload icon and the swipe gesture each reload once, giving two reload
        // invocations. The swipe listener is a private field of SwipeRefreshLayout, so it is
        // reached through reflection.
        root.findAll(ImageView::class.java).first { it.contentDescription == "再読み込み" }.performClick()
        val swipe = root.findAll(SwipeRefreshLayout::class.java).single()
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(2, shadowOf(web).reloadInvocations)

        // A 403 on the main-frame request shows the access-denied overlay. Its button is expected
        // to load CAMPUS_HOME_URL and remove the overlay.
        web.webViewClient.onReceivedHttpError(web, request(bulletin), WebResourceResponse("text/html", "utf-8", 403, "Forbidden", emptyMap(), null))
        assertTrue(root.shownText(), "教育サポートシステムでアクセスが拒否されました" in root.shownText())
        root.textView("トップページから開き直す").performClick()
        assertEquals(CAMPUS_HOME_URL, shadowOf(web).lastLoadedUrl)
        assertFalse("トップページから開き直す" in root.shownText())

        // A link that opens a new window (target=_blank, window.open) shows in the browser itself.
        val transport = web.WebViewTransport()
        // Returning true means the browser handed a WebView back through the transport. That
        // view's client refuses the navigation, and the main WebView loads the URL instead.
        assertTrue(web.webChromeClient!!.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val popup = "$MOODLE/mod/resource/view.php?id=5"
        assertTrue(transport.webView!!.webViewClient.shouldOverrideUrlLoading(transport.webView, request(popup)))
        assertEquals(popup, shadowOf(web).lastLoadedUrl)

        // The page's file input opens the picker and gets exactly one answer back.
        var answers = 0
        // The picker result is delivered twice on purpose. The count of 1 shows the page's file
        // callback is answered only once.
        assertTrue(web.webChromeClient!!.onShowFileChooser(web, { answers++ }, null))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/report.pdf")))
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/report.pdf")))
        assertEquals(1, answers)

        // With return_to_hub set, the return button starts HubActivity and finishes the browser.
        root.textView("アプリへ戻る").performClick()
        assertEquals(HubActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun b2_keepsTheCampusSessionAliveAndResumesTheRequestAfterLogin() {
        // StandIns answers the portal requests and logs each one, and the waits below read that
        // log.
        StandIns.start()
        CookieManager.getInstance().setCookie("$PORTAL/campusweb/", "JSESSIONID=keep1")
        val flow = "$PORTAL/campusweb/campussquare.do?_flowId=KJW0001100-flow"
        val activity = launchBrowser { putExtra("open_url", flow) }
        // onResume pinged the portal with the session; the portal's answer is stored as the session.
        waitFor("the keep-alive ping") { "GET kmags.wakayama-u.ac.jp/campusweb/campussmart.do?page=main -> 200" in StandIns.log.readText() }
        // The cookie set before launch is expected to be stored as cookie_header in
        // wakayama_campus_session after the ping.
        waitFor("the saved session") {
            app.getSharedPreferences("wakayama_campus_session", 0).getString("cookie_header", null) == "JSESSIONID=keep1"
        }

        val web = activity.web
        // Landing on the login page makes the browser show a login toast. Once the home page loads
        // afterwards, the flow URL from open_url is expected to load again.
        web.pageLoad("$PORTAL/campusweb/login.do")
        assertEquals("ログインが必要です。大学アカウントでログインしてください。", ShadowToast.getTextOfLatestToast())
        web.loadUrl(CAMPUS_HOME_URL)
        web.pageLoad(CAMPUS_HOME_URL)
        idle()
        assertEquals(flow, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun b3_notifiesNewPortalNewsOnce() {
        // Granting POST_NOTIFICATIONS lets the app post the news notification under Robolectric's
        // permission checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launchBrowser { }
        val web = activity.web
        web.pageLoad(CAMPUS_HOME_URL)
        // The 20-minute poll asks the page for the news box.
        idle(20 * 60 * 1000L + 1000)
        assertNotNull(web.recorder.lastScript("whatsnew-portlet"))
        // The bridge takes titles as a JSON array string. Two new titles give a single
        // notification whose title shows the count 2 and whose text joins the titles with
        // newlines.
        bridge(activity).onNewsReceived("[\"休講のお知らせ\",\"学費納入について\"]")
        idle()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(1, manager.allNotifications.size)
        assertEquals("新着お知らせ (2件)", shadowOf(manager.allNotifications.single()).contentTitle)
        assertEquals("休講のお知らせ\n学費納入について", shadowOf(manager.allNotifications.single()).contentText)
        // The same items in another order are not new.
        bridge(activity).onNewsReceived("[\"学費納入について\",\"休講のお知らせ\"]")
        idle()
        // The same two titles in reverse order post nothing and leave an unread count of 0, so the
        // comparison ignores order.
        assertEquals(1, manager.allNotifications.size)
        assertEquals(0, bridge(activity).getUnreadCount("[\"学費納入について\",\"休講のお知らせ\"]"))
    }

    @Test
    fun b4_savesTheTwoMonthScheduleThatThePageSends() {
        val schedulePage = "$PORTAL/campusweb/campusportal.do?page=main&tabId=kh"
        val activity = launchBrowser {
            putExtra("open_url", "/campusweb/campusportal.do?page=main&tabId=kh")
            putExtra("sync_schedule_months", true)
            putExtra("return_to_hub", true)
        }
        val web = activity.web
        // A page started on a host outside the portal makes saveScheduleMonths return false, even
        // for an empty payload. After the portal's schedule page loads, the saving script is
        // evaluated.
        web.webViewClient.onPageStarted(web, "https://evil.example/", null)
        assertFalse(bridge(activity).saveScheduleMonths("{}"))
        web.pageLoad(schedulePage)
        assertNotNull(web.recorder.lastScript("AndroidBridge.saveScheduleMonths"))

        // The range runs from the first of this month to the last day of next month, with keys in
        // yyyyMMdd form. For example, a start of 1 April plus two months is 1 June, and one day
        // back gives 31 May.
        val start = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
        val end = (start.clone() as Calendar).apply { add(Calendar.MONTH, 2); add(Calendar.DAY_OF_MONTH, -1) }
        fun key(c: Calendar) = "%04d%02d%02d".format(c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH])
        val first = key(start)
        val payload = JSONObject()
            .put("rangeStartKey", first)
            .put("rangeEndKey", key(end))
            .put("days", JSONObject().put(first, org.json.JSONArray().put(JSONObject().put("name", "履修登録締切").put("startTime", "9:00"))))
        assertTrue(bridge(activity).saveScheduleMonths(payload.toString()))
        idle()
        val saved = JSONObject(app.getSharedPreferences("wakayama_tt", 0).getString("schedule_data", "")!!)
        // The saved object is expected to hold one key for every day in the range, including days
        // without events. For April and May that is 30 + 31 = 61 keys.
        assertEquals(start.getActualMaximum(Calendar.DAY_OF_MONTH) + end[Calendar.DAY_OF_MONTH], saved.length())
        assertEquals("履修登録締切", saved.getJSONArray(first).getJSONObject(0).getString("name"))
        // After a successful save, with return_to_hub set, the browser closes itself.
        assertEquals("2か月分の予定を保存しました", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun b5_replaysTheSyllabusSearchOnThePublicSearchAfterTheCampusPageFails() {
        val syllabus = "$PORTAL/campusweb/campussquare.do?_flowId=SBW3701300-flow"
        val activity = launchBrowser {
            putExtra("open_url", "/campusweb/campussquare.do?_flowId=SBW3701300-flow")
            putExtra("return_to_timetable", true)
            putExtra("syllabus_subject_name", "線形代数学")
            putExtra("syllabus_teacher_name", "山田 太郎")
        }
        val prefs = app.getSharedPreferences("wakayama_tt", 0)
        // The subject and teacher extras are stored as the pending search in wakayama_tt before
        // any page loads.
        assertEquals("{\"name\":\"線形代数学\",\"teacher\":\"山田 太郎\"}", prefs.getString("syllabus_search", null))
        val web = activity.web
        // A host-lookup failure on the campus syllabus flow is expected to switch the browser to
        // PUBLIC_SYLLABUS_SEARCH_URL.
        web.webViewClient.onReceivedError(web, request(syllabus), object : WebResourceError() {
            override fun getErrorCode() = ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        idle()
        assertEquals(PUBLIC_SYLLABUS_SEARCH_URL, shadowOf(web).lastLoadedUrl)
        web.pageLoad(PUBLIC_SYLLABUS_SEARCH_URL)
        val (script, callback) = web.recorder.lastScript("searchInput")!!
        // The fill script holds the subject and teacher joined by a space. Answering its callback
        // with true clears the pending search.
        assertTrue("線形代数学 山田 太郎" in script)
        callback!!.onReceiveValue("true")
        assertNull(prefs.getString("syllabus_search", null))
        // Back on the fallback page leaves the browser for the timetable.
        activity.onBackPressedDispatcher.onBackPressed()
        // With return_to_timetable set, going back from the fallback page finishes the browser.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun b6_savesAPageDownloadWithTheSessionIntoDownloads() {
        StandIns.start()
        CookieManager.getInstance().setCookie("$PORTAL/campusweb/", "JSESSIONID=dl1")
        val resolver = shadowOf(app.contentResolver)
        // The file's bytes, as the first insert into Downloads receives them.
        val saved = ByteArrayOutputStream()
        // The first insert into Downloads is expected to get row id 1, so that row's output stream
        // is captured here.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved)
        val activity = launchBrowser { putExtra("open_url", "/campusweb/campussquare.do?_flowId=SIW0001200-flow"); putExtra("open_raw_grade", true) }
        val url = "$PORTAL/campusweb/campussquare.do?_flowId=SIW0001200-flow&_eventId=fileOutput"
        // The filename is taken from the Content-Disposition header. The StandIns log then shows
        // the file being fetched from the portal, and the saved bytes are StandIns' answer.
        shadowOf(activity.web).downloadListener.onDownloadStart(url, "TestAgent", "attachment; filename=seiseki.csv", "text/csv", 0)
        val root = activity.window.decorView
        waitFor("the saved download") { "ダウンロードに保存しました" in root.shownText() }
        assertTrue(root.shownText(), "seiseki.csv" in root.shownText())
        assertTrue(saved.toString("UTF-8"), "線形代数学" in saved.toString("UTF-8"))
        assertTrue("GET kmags.wakayama-u.ac.jp/campusweb/campussquare.do?_flowId=SIW0001200-flow&_eventId=fileOutput -> 200" in StandIns.log.readText())
    }

    @Test
    fun b7_moodleHelpersRestoreScrollHintTheTaskAndReturnFromVideo() {
        val course = "$MOODLE/course/view.php?id=12"
        val activity = launchBrowser {
            putExtra("open_url", course)
            putExtra("return_to_hub", true)
            putExtra("moodle_restore_url", course)
            putExtra("moodle_restore_scroll_y", 640)
            putExtra("moodle_task_scroll_hint", "第3回 レポート")
        }
        val web = activity.web
        web.pageLoad(course)
        // Idling 1.5 s lets the restore work posted after the load run before the scroll position
        // and hint script are checked.
        idle(1500)
        assertEquals(640, web.scrollY)
        assertTrue(web.recorder.lastScript("rawHint")!!.first.contains("第3回 レポート"))
        assertNotNull(web.recorder.lastScript("rememberMoodleActivityTitle"))

        // From the course the user opens a lecture video; back returns to the course in a fresh browser.
        val video = "https://wakayama.mediasite.example/Mediasite/Play/abc"
        web.loadUrl(video)
        web.pageLoad(video)
        // Going back from the video page, reached from the course, is expected to start a new
        // browser carrying the course URL and its scroll position, and to finish this one.
        activity.onBackPressedDispatcher.onBackPressed()
        val reopened = shadowOf(activity).nextStartedActivity
        assertEquals(course, reopened.getStringExtra("open_url"))
        assertEquals(course, reopened.getStringExtra("moodle_restore_url"))
        assertEquals(640, reopened.getIntExtra("moodle_restore_scroll_y", 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun b8_summarizesAMoodleLectureVideoFromItsHlsStream() {
        // Test code alone writes the granted AI state; the approval server always refuses.
        app.getSharedPreferences("wakayama_ai_access", 0).edit().putBoolean("unlocked", true).commit()
        // The notification permission lets the summary job post its status. WorkManager only keeps
        // the request, so the job stays QUEUED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // WorkManager keeps the summary request; no worker runs in this test.
        keepWorkRequests(app)
        // Listens on a free local port. Playlist paths get an HLS playlist listing two segments,
        // and any other path gets 4096 bytes. Each prepared source file is therefore expected to
        // be 8192 bytes, the two segments together.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/hls/") { exchange ->
                val body = if (exchange.requestURI.path.endsWith(".m3u8")) {
                    "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\naudio_1.m4s\n#EXTINF:6.0,\naudio_2.m4s\n#EXT-X-ENDLIST\n".toByteArray()
                } else ByteArray(4096) { 7 }
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        // finally stops the server even when an assertion fails.
        try {
            val page = "$MOODLE/mod/page/view.php?id=77"
            val activity = launchBrowser { putExtra("open_url", page); putExtra("return_to_hub", true) }
            val web = activity.web
            web.pageLoad(page)
            // The job title is expected to be the part of the page title before " | ".
            bridge(activity).rememberMoodleActivityTitle("第5回 統計学の講義動画 | 【和歌山大学】Moodle2026", page)
            idle()
            // The playlist is passed to shouldInterceptRequest as a sub-resource, the way a player
            // would fetch it. This is how the browser learns of the stream.
            web.webViewClient.shouldInterceptRequest(web, request("http://127.0.0.1:${server.address.port}/hls/audio_128k/playlist.m3u8", mainFrame = false))

            activity.window.decorView.textView("要約").performClick()
            ShadowDialog.getLatestDialog().window!!.decorView.textView("音声を準備して要約する").performClick()
            // The page answers the candidate scan with nothing new; the stream seen on the network is used.
            web.recorder.lastScript("__wakayamaDetectedVideoUrls")!!.second!!.onReceiveValue("[]")
            // Polls until a MOODLE_AUDIO job appears in the store, since audio is prepared off the
            // main thread.
            val store = MediaSummaryJobStore(app)
            waitFor("the summary job") { store.loadJobs().any { it.sourceType == MediaSummarySourceType.MOODLE_AUDIO } }
            val job = store.loadJobs().single { it.sourceType == MediaSummarySourceType.MOODLE_AUDIO }
            assertEquals("第5回 統計学の講義動画", job.title)
            assertEquals(MediaSummaryJobStatus.QUEUED, job.status)
            assertTrue(job.sourcePaths.all { File(it).length() == 8192L })

            // When the worker has saved the note, the sheet opens it.
            store.updateJob(job.jobId) { it.copy(status = MediaSummaryJobStatus.COMPLETED, noteId = "note-5") }
            activity.window.decorView.textView("要約").performClick()
            ShadowDialog.getLatestDialog().window!!.decorView.textView("学習ノートを開く").performClick()
            // Takes the last activity started, skipping any earlier ones. It then checks the
            // intent's string extras against those StudyNotesActivity.createIntent builds for
            // note-5.
            val opened = generateSequence { shadowOf(activity).nextStartedActivity }.last()
            assertEquals(StudyNotesActivity::class.java.name, opened.component?.className)
            val expected = StudyNotesActivity.createIntent(app, "note-5")
            assertEquals(expected.extras!!.keySet().map { expected.getStringExtra(it) }, expected.extras!!.keySet().map { opened.getStringExtra(it) })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun b9_submitsTheGradeExportFormOnce() {
        val grade = "$PORTAL/campusweb/campussquare.do?_flowId=SIW0001200-flow"
        val activity = launchBrowser {
            putExtra("open_url", "/campusweb/campussquare.do?_flowId=SIW0001200-flow")
            putExtra("open_raw_grade", true)
            putExtra("grade_event_id", "fileOutput")
            putExtra("grade_span_type", "1")
            putExtra("grade_year", "2025")
            putExtra("grade_term", "1")
        }
        val web = activity.web
        assertEquals(grade, shadowOf(web).lastLoadedUrl)
        web.pageLoad(grade)
        // The grade extras fill the export form, and the script is found by the form's name.
        val script = web.recorder.lastScript("rishuSeisekiReferListForm")!!.first
        assertTrue(script, "eventInput.value = 'fileOutput'" in script && "yearInput.value = '2025'" in script && "form.submit()" in script)
        val count = web.recorder.scripts.count { "rishuSeisekiReferListForm" in it.first }
        web.pageLoad(grade)
        // Loading the same page again adds no form script, so the export form is submitted only
        // once.
        assertEquals(count, web.recorder.scripts.count { "rishuSeisekiReferListForm" in it.first })
    }
}
