/*
 * Stores a ReportDocument in draft.json and one request/response pair in last-result.json, both
 * through DurableTextFile. load reads the draft and, while a request is still marked pending,
 * looks for that request's saved response and applies it with applyReportDocumentResponse.
 * Recovery only happens when saveResult was given the same request string that the document holds
 * in pending.
 */
package com.example.wakayamaportal.report

import com.example.wakayamaportal.media_summary_v2.DurableTextFile
import java.io.File
import org.json.JSONObject

class ReportDraftStore(root: File) {
    private val document = DurableTextFile(File(root, "draft.json"))
    private val rescue = DurableTextFile(File(root, "last-result.json"))

 fun load(): ReportDocument {
        // With no stored file, an empty default document is returned.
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
                // Only version 1 files may lack "library"; a version 2 file without it fails here.
                require(json.getInt("version") == 1)
            },
            backgroundInput = json.optString("backgroundInput"),
            pendingKind = json.optString("pendingKind", "report"),
        )
        // Without a pending request there is nothing to recover.
        val pending = loaded.pending ?: return loaded
        // If a request is still pending and the rescue file holds the response
        // to that same request, apply it and persist the recovered document.
        val recovered = runCatching {
            val saved = rescue.readOrNull()?.let(::JSONObject)
            // A missing rescue file, a different request or any parse or validation error gives
            // null, so load falls back to the stored document.
            if (saved != null && saved.optString("request") == pending) applyReportDocumentResponse(loaded, saved.getJSONObject("response")) else null
        }.getOrNull()
        // Saving the recovered document clears pending on disk, so the same response is not
        // applied again on the next load.
        if (recovered != null) { save(recovered); return recovered }
        return loaded
    }

    fun save(value: ReportDocument) = document.write(value.json().toString())
    fun saveResult(request: String, response: JSONObject) = rescue.write(JSONObject().put("request", request).put("response", response).toString())
}

/**
 * The body must not be blank. Questions become numbered lines, so ["A","B"] turns into "1. A\n2.
 * B", and a missing array gives an empty string.
 */
fun applyReportResponse(draft:MemoReportDraft,response:JSONObject):MemoReportDraft{
val body=response.getString("body")
require(body.isNotBlank()){"本文が空でした。前の本文は保持しています。"}
val questions=response.optJSONArray("questions")?.let { array->
(0 until array.length()).joinToString("\n"){"${it+1}. ${array.getString(it)}"} }.orEmpty()
// If the receipt cannot be built, a fixed notice replaces it instead of failing the whole
// response.
return draft.copy(body=body,questions=questions,receipt=runCatching{memoReportReceipt(response)}.getOrElse{"利用実績の詳細を取得できませんでした。本文は保持しています。"},generatedTarget=draft.input.target.toInt(),generatedCondition=draft.input.condition)}

// Applies the result of the pending request and clears the pending marker.
fun applyReportDocumentResponse(document:ReportDocument,response:JSONObject):ReportDocument=when(document.pendingKind){
"report"->document.copy(draft=applyReportResponse(document.draft,response),pending=null)
"background"->{val parsed=response.getJSONArray("entries").objects().map{ReportExperience(kind=it.getString("kind"),title=it.getString("title"),text=it.getString("text"))}
// A background result needs a non-blank title, between 1 and 30 entries, and no entry with blank
// text.
val title=response.getString("title");require(title.isNotBlank()&&parsed.isNotEmpty()&&parsed.size<=30&&parsed.none{it.text.isBlank()}){"整理結果の形式が不正です。原文は保持しています。"}
// The pending request string becomes the career's id.
val pending=requireNotNull(document.pending);val career=ReportCareer(pending,title,story=response.getString("story"),original=document.backgroundInput,entries=parsed)
document.copy(pending=null,library=document.library.replace(career))}
"questions"->{val expected=document.draft.interview.level
val questions=response.getJSONArray("questions").strings()
// No more questions than the level's count, none blank and no duplicates.
require(questions.size<=expected.count&&questions.none{it.isBlank()}&&questions.distinct().size==questions.size){"質問の形式が不正です。前の回答は保持しています。"}
// The fingerprint is computed from the draft's base input with the current library and the
// expected level.
val interview=document.draft.interview.copy(fingerprint=ReportInterview.fingerprint(document.draft.baseInput(document.library),expected),questions=questions.map{ReportInterviewQuestion(text=it)})
document.copy(draft=document.draft.copy(interview=interview),pending=null)}
else->error("不明な処理の結果です。保存データを保持しています。")}
