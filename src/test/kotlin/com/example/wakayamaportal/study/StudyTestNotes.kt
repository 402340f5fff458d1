package com.example.wakayamaportal.study

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Saves a note as an AI summary would, one millisecond apart so creation order is stable. */
internal fun Context.savedNote(
    course: String,
    title: String,
    summary: String,
    videoCount: Int = 1,
    noteType: String = "",
    audioDeleted: Boolean = true,
): StudyNote {
    Thread.sleep(3)
    val json = JSONObject()
        .put("course_name", course)
        .put("title", title)
        .put("short_summary", summary)
        .put("detailed_summary", JSONArray().put("今回の中心テーマ：$summary"))
        .put("transcript", "$summary。授業の文字起こしです。")
    return StudyNoteStore(this).saveFromAi(json, title, "", course, videoCount, audioDeleted, noteType = noteType)
}

/** Lets background work (view-model IO, services) finish while the main looper keeps running. */
internal fun waitFor(until: () -> Boolean) {
    repeat(200) {
        com.example.wakayamaportal.testing.Screen.idle(2)
        if (until()) return
        Thread.sleep(25)
    }
}
