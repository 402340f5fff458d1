/*
 * Holds a basic profile and a list of careers, round-trips them through version 1 JSON, and
 * assembles the parts picked by a ReportBackgroundSelection into bracket-headed text blocks joined
 * by blank lines. Archived careers are dropped before any selection is applied.
 */
package com.example.wakayamaportal.report

import org.json.JSONArray
import org.json.JSONObject

data class ReportBackground(
    val basic: String = "",
    val careers: List<ReportCareer> = emptyList()
) {
    fun json() = JSONObject().put("version", 1).put("basic", basic).put("careers", JSONArray(careers.map { it.json() }))
    /**
     * Swaps in the career sharing this id at its existing position, or appends it when no id
     * matches.
     */
    fun replace(career: ReportCareer) =
        copy(careers = if (careers.any { it.id == career.id }) {
            careers.map { if (it.id == career.id) career else it }
        } else careers + career)

    fun materials(selection: ReportBackgroundSelection): String {
        if (!selection.enabled) return ""
        val visible = careers.filterNot { it.archived }
        // Scope all takes every visible career regardless of careerIds; story keeps only those
        // listed, each written as its story followed by all its entries.
        val selected = if (selection.scope == "all") visible
        else visible.filter { it.id in selection.careerIds }
        val chunks = mutableListOf<String>()
        if (selection.basic && basic.isNotBlank()) chunks += "【基本プロフィール】\n$basic"
        // In pieces mode careerIds are ignored: each visible career contributes just its entries
        // listed in entryIds, and careers with no listed entries add nothing.
        if (selection.scope == "pieces") {
            visible.forEach { career ->
                val entries = career.entries.filter { it.id in selection.entryIds }
                if (entries.isNotEmpty()) chunks += "【${career.title} / ${career.period}】\n" +
                    entries.joinToString("\n") { "${it.kind}・${it.title}: ${it.text}" }
            }
        } else selected.forEach { career ->
            chunks += "【${career.title} / ${career.period}】\n${career.story}\n" +
                career.entries.joinToString("\n") { "${it.kind}・${it.title}: ${it.text}" }
        }
        return chunks.joinToString("\n\n")
    }

    companion object {
        fun from(json: JSONObject): ReportBackground {
            require(json.optInt("version", 1) == 1) { "この背景・経歴の保存形式は未対応です。ファイルを保持しています。" }
            return ReportBackground(
                basic = json.optString("basic"),
                careers = json.optJSONArray("careers").objects().map(ReportCareer::from))
        }
    }
}
