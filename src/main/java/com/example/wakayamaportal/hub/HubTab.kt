/*
 * Five hub tabs, each paired with a Japanese text label.
 */
package com.example.wakayamaportal.hub

enum class HubTab(val label: String) {
    HOME("ホーム"),
    TASKS("タスク"),
    COURSES("科目"),
    NOTES("ノート"),
    MORE("その他"),
}
