/*
 * Counts non-whitespace code points in a body and reports whether that count meets a target
 * character condition.
 */
package com.example.wakayamaportal.report

fun reportCharacterCount(text: String) = text.filterNot(Char::isWhitespace).codePointCount(0, text.filterNot(Char::isWhitespace).length)

fun reportLengthStatus(body: String, target: Int, condition: String): String {
    val count = reportCharacterCount(body)
    val passed = when (condition) {
        "以内" -> count <= target
        "以上" -> count >= target
        // Otherwise the count must lie within roughly 90%–110% of the target
        else -> count in ((target * 90 + 99) / 100)..(target * 110 / 100)
    }
    return "本文 ${count}字 / 指定 ${target}字$condition：${if (passed) "条件内" else "条件未達"}"
}
