/*
 * Holds generation instructions and input text, rendered either as labelled display text or as a
 * JSON request body for memo report generation.
 */
package com.example.wakayamaportal.report

import org.json.JSONObject

data class MemoReportPrompt(val instructions: String, val input: String) {
    fun display() = "【生成指示】\n$instructions\n\n【入力資料】\n$input"
    fun payload(target: Int, thinkingLevel: String = "") = JSONObject()
        .put("mode", "generate_memo_report")
        .put("consent", true)
        .put("contract_version", MemoReportContract.json.getString("version"))
        .put("instructions", instructions)
        .put("input", input)
        .put("target", target)
        .apply { if (thinkingLevel.isNotBlank()) put("thinking_level", thinkingLevel) }
}
