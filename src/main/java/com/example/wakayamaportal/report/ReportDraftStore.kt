package com.example.wakayamaportal.report

import com.example.wakayamaportal.media_summary_v2.DurableTextFile

import java.io.File

import org.json.JSONObject

class ReportDraftStore(root: File) {
    private val document = DurableTextFile(File(root, "draft.json"))
    private val rescue = DurableTextFile(File(root, "last-result.json"))

 fun load(): ReportDocument {
        // A missing draft file yields an empty default document rather than an error.
        val source = document.readOrNull() ?: return ReportDocument()
        val json = JSONObject(source)
        // Only versions 1 and 2 are accepted; any other version fails without
        // touching the stored file.
        val version = json.getInt("version")
        require(version in 1..2) { "対応していない下書き形式です。元のファイルを保持しています。" }
        val loaded = ReportDocument(
            draft = MemoReportDraft.fromJson(json.getJSONObject("draft")),
            pending = if (json.isNull("pending")) null else json.getString("pending"),
            noteRevision = if (json.isNull("noteRevision")) null else json.getLong("noteRevision"),
            library = if (json.has("library")) ReportBackground.from(json.getJSONObject("library")) else ReportBackground().also {
                // A document without a library is accepted only as version 1; a version 2 document
                // lacking it fails.
                require(json.getInt("version") == 1)
            },
            backgroundInput = json.optString("backgroundInput"),
            pendingKind = json.optString("pendingKind", "report"),
        )
        // With no pending request the rescue file is never read.
        val pending = loaded.pending ?: return loaded
        // If a request is still pending and the rescue file holds the response
        // to that same request, apply it and persist the recovered document.
        val recovered = runCatching {
            val saved = rescue.readOrNull()?.let(::JSONObject)
            if (saved != null && saved.optString("request") == pending) applyReportDocumentResponse(loaded, saved.getJSONObject("response")) else null
        }.getOrNull()
        if (recovered != null) { save(recovered); return recovered }
        return loaded
    }

    fun save(value: ReportDocument) = document.write(value.json().toString())
    /**
     * The response is stored with its request string so load can match it against the pending
     * request.
     */
    fun saveResult(request: String, response: JSONObject) = rescue.write(JSONObject().put("request", request).put("response", response).toString())
}
