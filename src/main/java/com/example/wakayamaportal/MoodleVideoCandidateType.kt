/*
 * Lists the kinds of video candidate, each with a label and a priority number; lower priority
 * sorts first when the tracker orders candidates.
 */
package com.example.wakayamaportal

enum class MoodleVideoCandidateType(val label: String, val priority: Int) {
    MEDIASITE_TITLE("動画タイトル", 1),
    MP4("MP4", 2),
    MOODLE_PLUGINFILE("Moodle pluginfile", 3),
    WEBM("webm", 4),
    HLS("HLS/m3u8", 5),
    MEDIASITE_PLAYER("Mediasite Player", 6),
    MEDIASITE_PRESENTATION("Mediasite Presentation", 7),
    SEGMENT("分割ストリーム", 8),
    BLOB("blob", 9),
    UNKNOWN("unknown", 10),
}
