package com.example.wakayamaportal.timetable

import androidx.compose.ui.graphics.Color

// ─── 科目の種別ごとの表示色 ───

    data class SubjectKeys private constructor(
        val general:  Color,
        val language: Color,
        val analytic: Color,
        val remote:   Color,
)
