package com.example.wakayamaportal.report

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

data class ReportInterview(
val enabled:Boolean=false,
val level:ReportQuestionLevel=ReportQuestionLevel.BALANCED,
val fingerprint:String="",
val questions:List<ReportInterviewQuestion> = emptyList()){
fun json()=JSONObject().put("enabled",enabled).put("level",level.name).put("fingerprint",fingerprint).put("questions",JSONArray(questions.map{it.json()}))
// The stored questions are valid only while the input and level still hash to the saved fingerprint.
fun current(input:MemoReportInput)=fingerprint==Companion.fingerprint(input,level)
/**
 * Answers count only when enabled and the fingerprint still matches; the first level.count
 * questions with non-blank answers are joined by blank lines.
 */
fun answers(input:MemoReportInput)=if(enabled&&current(input))questions.take(level.count).filter{it.answer.isNotBlank()}.joinToString("\n\n"){"質問: ${it.text}\n本人の回答: ${it.answer}"} else""

companion object{
// Hex-encoded SHA-256 of the displayed prompt followed by the level name.
fun fingerprint(input:MemoReportInput,level:ReportQuestionLevel)=MessageDigest.getInstance("SHA-256").digest((input.prompt().display()+level.name).toByteArray()).joinToString("") { "%02x".format(it) }
/**
 * A missing enabled or fingerprint falls back to false or empty; a missing question id or text
 * throws.
 */
fun from(json:JSONObject)=ReportInterview(json.optBoolean("enabled"),ReportQuestionLevel.from(json.optString("level")),json.optString("fingerprint"), json.optJSONArray("questions").objects().map{ReportInterviewQuestion(it.getString("id"),it.getString("text"),it.optString("answer"))})}}
