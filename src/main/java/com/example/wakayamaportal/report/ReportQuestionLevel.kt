/*
 * Three report question depths, each with a label, question count and description; from() maps an
 * unknown name to BALANCED.
 */
package com.example.wakayamaportal.report

enum class ReportQuestionLevel(val label: String, val count: Int, val description: String) {

    QUICK("かんたん", 1, "ひとことから"),
    BALANCED("ほどほど", 3, "経験と考えを整理"),
    DEEP("じっくり", 5, "理由や別の視点まで");

    companion object {
        fun from(value: String): ReportQuestionLevel =
            entries.firstOrNull { it.name == value } ?: BALANCED
    }
}
