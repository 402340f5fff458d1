package com.example.wakayamaportal.grade

/**
 * 【成績画面】検索フィルターの状態
 */
data class GradeFilterState(
    val spanType: String = "0",
    val year: String = "",      // 選択された年度
    val termValue: String = "" // 選択された学期
)
