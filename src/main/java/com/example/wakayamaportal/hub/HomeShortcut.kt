/*
 * A fixed set of home-screen shortcut destinations, each carrying the Japanese text shown as its
 * label.
 */
package com.example.wakayamaportal.hub

enum class HomeShortcut(val label: String) {
    /**
     * Declaration order is the order that entries and values() return.
     */
    TIMETABLE("時間割"),
    LIBRARY("図書館予約"),
    CANCEL("休講・補講"),
    BULLETINS("掲示板"),
    MOODLE("Moodle"),
    CAMPUS("教育サポート"),
    GRADES("成績"),
    STUDENT_CARD("学生証"),
    NOTES("学習ノート"),
    RECORD("講義録音"),
    REPORT("下書きからレポート"),
    TASKS("課題・タスク"),
    CALENDAR("カレンダー"),
    DAY("今日の時間割"),
}
