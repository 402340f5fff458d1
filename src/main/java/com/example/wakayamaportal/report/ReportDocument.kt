/*
 * Bundles the report draft, the background library and the marker of an in-flight request, and
 * writes them as version 2 JSON.
 */
package com.example.wakayamaportal.report

import org.json.JSONObject

data class ReportDocument(
    val draft: MemoReportDraft = MemoReportDraft(),
    val pending: String? = null,
    val noteRevision: Long? = null,
    val library: ReportBackground = ReportBackground(),
    val backgroundInput: String = "",
    val pendingKind: String = "report",
) {
    /**
     * Null pending and noteRevision are written as JSONObject.NULL so the keys stay present and
     * load can test them with isNull.
     */
    fun json(): JSONObject = JSONObject()
        .put("version", 2).put("draft", draft.toJson())
        .put("library", library.json())
        .put("backgroundInput", backgroundInput).put("pendingKind", pendingKind)
        .put("pending", pending ?: JSONObject.NULL)
        .put("noteRevision", noteRevision ?: JSONObject.NULL)
}
