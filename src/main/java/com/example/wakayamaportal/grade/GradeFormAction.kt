package com.example.wakayamaportal.grade

/**
 * 成績画面のフォームを操作するための共通データ
 */
data class GradeFormAction(val label: String, val eventId: String?)
