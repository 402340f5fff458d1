/*
 * Tests CampusMapActivity by acting as its WebView page. It finds the WebView, checks that the
 * bundled asset was loaded and takes the bridge registered as "AndroidCampusMap". It then calls
 * the bridge's callbacks with JSON payloads like the page sends. Each step checks the native
 * screen text and the last script the app evaluated, as recorded by Robolectric's WebView shadow.
 * The bus test swaps in a fixed snapshot through UniversityBusLiveRepository.snapshotOverride. It
 * then decodes the markers the app passes to CampusMap.setBuses.
 */
package com.example.wakayamaportal.campusmap

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.example.wakayamaportal.testing.Screen
import com.example.wakayamaportal.transit.UniversityBusDeparture
import com.example.wakayamaportal.transit.UniversityBusLiveRepository
import com.example.wakayamaportal.transit.UniversityBusLiveSnapshot
import com.example.wakayamaportal.transit.UniversityBusPhase
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The campus map. Its page does not run under Robolectric, so the test answers for it through the
 * JavaScript bridge, with what the page (assets/campus-map) sends, and reads what the app asks of it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h900dp")
class CampusMapTest {
    /**
     * activity and web are set by open, so lastCall, shown and markers work only after open.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity
    private lateinit var web: WebView

    /**
     * Every test calls open first; it returns the bridge so the test can speak for the page.
     */
    private fun open(intent: android.content.Intent): CampusMapJsBridge {
        Screen.install()
        activity = Robolectric.buildActivity(CampusMapActivity::class.java, intent).setup().get()
        Screen.idle()
        // A depth-first walk of the view tree returns the first WebView found.
        fun find(view: View): WebView? = when (view) {
            is WebView -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        web = find(activity.window.decorView) ?: error("no map WebView")
        assertEquals("file:///android_asset/campus-map/index.html", shadowOf(web).lastLoadedUrl)
        // The cast lets the test call the bridge's methods directly.
        return shadowOf(web).getJavascriptInterface("AndroidCampusMap") as CampusMapJsBridge
    }

    /**
     * With no script run yet, this gives an empty string.
     */
    private fun lastCall(): String = shadowOf(web).lastEvaluatedJavascript.orEmpty()
    private fun shown() = Screen.text(activity)

    @Test
    fun searchesClassroomsAndShowsBuildingsRoutesAndPosition() {
        val page = open(CampusMapActivity.createIntent(context, "A101"))
        // Once the page reports ready, the start query is searched: A101 is on floor 1 of N1.
        page.onMapReady()
        Screen.idle()
        // The call carries the query, the building id and floor 1, and is guarded by a check that
        // the page object exists.
        assertEquals("window.CampusMap && CampusMap.search(\"A101\", \"n1\", 1);", lastCall())
        page.onBuildingSelected(
            JSONObject().put("id", "n1").put("code", "N1").put("name", "北1号館").put("altName", "旧 システム工学部A棟")
                .put("areaLabel", "北エリア").put("floors", 8).put("height", 34).put("desc", "A101〜A816")
                .put("floorGuide", JSONArray().put("1F 事務室")).put("matchedQuery", "A101").put("matchedFloor", 1)
                .put("originName", "正門").put("distanceMeters", 560).put("walkMinutes", 11).put("stairSegments", 5)
                .put("climbMeters", 32).put("descentMeters", 0).put("maxGradePct", 7).put("effortScore", 40)
                .put("effortStars", 4).put("effortLabel", "きつい").put("kcal", 47).put("isUserOnCampus", false).toString(),
        )
        // The card below is built from the building payload: the matched floor out of 8, and the
        // walk minutes from originName.
        Screen.idle()
        assertTrue(shown(), "北1号館" in shown() && "「A101」は1階（8階建て）" in shown() && "正門から徒歩約11分" in shown())

        // Typing in the search field lists suggestions; picking one searches the map.
        Screen.tap("A101")
        Screen.type("図書館")
        assertTrue(shown(), "図書館 → W5・西5号館（図書館・学生センター）" in shown())
        Screen.tap("図書館 → W5・西5号館（図書館・学生センター）")
        // A suggestion carries no floor, so -1 is sent.
        assertEquals("window.CampusMap && CampusMap.search(\"図書館\", \"w5\", -1);", lastCall())

        // The station comparison replaces the building card; a route is picked on the page.
        page.onStationRoutesUpdated(
            JSONObject().put("direction", "to_station").put("anchorKey", "main").put("anchorName", "正門")
                .put("selectedBuildingLabel", "").put("isUserOnCampus", false).put("stationName", "和歌山大学前駅").put("selectedIndex", 0)
                .put("routes", JSONArray(listOf("北門経由" to 18, "正門経由" to 25).map { (title, minutes) ->
                    JSONObject().put("id", title).put("title", title).put("shortTitle", title).put("subtitle", "").put("distanceMeters", minutes * 75)
                        .put("minutes", minutes).put("climbMeters", 3).put("descentMeters", 50).put("stairSegments", 2).put("maxGradePct", 9)
                        .put("effortScore", 30).put("effortStars", 3).put("effortLabel", "ややきつい").put("kcal", 70)
                })).toString(),
        )
        // Distances are minutes times 75, so the second route is 25 × 75 = 1875 m.
        Screen.idle()
        assertTrue(shown(), "正門 → 和歌山大学前駅" in shown() && "約25分・1875m" in shown())
        Screen.tap("約25分・1875m")
        // The tapped route's index in the routes array is sent back to the page.
        assertEquals("window.CampusMap && CampusMap.selectStationRoute(1);", lastCall())

        // The page's GPS status.
        page.onGpsUpdated("""{"onCampus":false,"distanceToCampusMeters":820,"originName":"正門"}""")
        // The GPS payload is plain JSON; the distance to the gate appears on screen.
        Screen.idle()
        assertTrue(shown(), "キャンパスの正門まで約820m" in shown())
    }

    /**
     * Decodes the marker list from the last setBuses call, which must be the last script run.
     */
    private fun markers(): List<JSONObject> {
        val call = lastCall()
        assertTrue(call, "CampusMap.setBuses(" in call)
        // The argument is a JSON string literal. Wrapping it in brackets parses it as a
        // one-element array; getString(0) returns the marker JSON, which is then parsed again.
        val array = JSONArray(JSONArray("[" + call.substringAfter("setBuses(").substringBeforeLast(");") + "]").getString(0))
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    @Test
    fun liveBusSheetListsDeparturesAndMarksThePickedBus() {
        // The repository's own hook stands in for the feeds here (the feeds themselves are read
        // against the stand-in in the transit tests).
        val shape = listOf(135.1516 to 34.2655, 135.1530 to 34.2630)
        // The hook ignores both arguments and returns the same snapshot: T1 has a position and a
        // shape, T2 has none.
        UniversityBusLiveRepository.snapshotOverride = { _, _ ->
            UniversityBusLiveSnapshot(
                listOf(
                    UniversityBusDeparture("T1", 600, 604, 3, UniversityBusPhase.APPROACHING, 2, "栄谷", 34.262, 135.150, shape, 120.0),
                    UniversityBusDeparture("T2", 630, 634, null, UniversityBusPhase.SCHEDULED, null, null, null, null),
                ),
                1_800_000_000L,
                null,
            )
        }
        // The finally block clears the hook so later tests do not see this snapshot.
        try {
            val page = open(CampusMapActivity.createBusLiveIntent(context))
            page.onMapReady()
            // Polls up to 500 times, 10 ms apart, until the first departure shows; a timeout is
            // reported by the assertion below.
            var waited = 0
            while ("10:00発" !in shown() && waited++ < 500) {
                Thread.sleep(10)
                Screen.idle(1)
            }
            Screen.idle()
            val text = shown()
            assertTrue(text, "大学 → 和歌山大学前駅のバス" in text && "10:00発 → 10:03ごろ" in text && "10:30発" in text)
            // Only buses with a position become markers.
            assertEquals(listOf("T1"), markers().map { it.getString("id") })
            // A bus tapped on the page is drawn selected, with its route.
            page.onBusSelected("T1")
            // Only T1 exists as a marker, so the selection redraws that single marker.
            Screen.idle()
            val picked = markers().single()
            // The selected bus is drawn expanded and carries its route shape.
            assertTrue(picked.toString(), picked.getBoolean("selected") && picked.getBoolean("expanded") && picked.has("shape"))
            Screen.tap("バスの表示を閉じる")
            // Closing the sheet clears every marker with an empty list.
            assertTrue(lastCall(), "setBuses([])" in lastCall())
        } finally {
            // Reset even when an assertion above fails.
            UniversityBusLiveRepository.snapshotOverride = null
        }
    }
}
