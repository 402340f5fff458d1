package com.example.wakayamaportal.report

import org.json.JSONObject

fun applyReportResponse(draft:MemoReportDraft,response:JSONObject):MemoReportDraft{
val body=response.getString("body")
// A blank body throws before copying, so the previous draft stays.
require(body.isNotBlank()){"本文が空でした。前の本文は保持しています。"}
val questions=response.optJSONArray("questions")?.let { array->
(0 until array.length()).joinToString("\n"){"${it+1}. ${array.getString(it)}"} }.orEmpty()
// A receipt failure yields a fallback message, keeping the new body.
return draft.copy(body=body,questions=questions,receipt=runCatching{memoReportReceipt(response)}.getOrElse{"利用実績の詳細を取得できませんでした。本文は保持しています。"},target=draft.input.target.toInt(),condition=draft.input.condition)}

// Applies the result of the pending request and clears the pending marker.
fun applyReportDocumentResponse(document:ReportDocument,response:JSONObject):ReportDocument=when(document.pendingKind){
"report"->document.copy(draft=applyReportResponse(document.draft,response),pending=null)
"background"->{val parsed=objects(response.getJSONArray("entries")).map{ReportExperience(kind=it.getString("kind"),title=it.getString("title"),text=it.getString("text"))}
// Needs a non-blank title and 1 to 30 entries, none with blank text.
val title=response.getString("title");require(title.isNotBlank()&&parsed.isNotEmpty()&&parsed.size<=30&&parsed.none{it.text.isBlank()}){"整理結果の形式が不正です。原文は保持しています。"}
val pending=requireNotNull(document.pending);val career=ReportCareer(pending,title,story=response.getString("story"),background=document.backgroundInput,entries=parsed)
document.copy(pending=null,library=document.library.replace(career))}
"questions"->{val expected=document.draft.interview.level
val questions=strings(response.getJSONArray("questions"))
// At most the level's count, non-blank, no duplicates.
require(questions.size<=expected.count&&questions.none{it.isBlank()}&&questions.distinct().size==questions.size){"質問の形式が不正です。前の回答は保持しています。"}
val interview=document.draft.interview.copy(fingerprint=ReportInterview.fingerprint(baseInput(document.draft,document.library),expected),questions=questions.map{ReportInterviewQuestion(text=it)})
document.copy(draft=document.draft.copy(interview=interview),pending=null)}
else->error("不明な処理の結果です。保存データを保持しています。")}
