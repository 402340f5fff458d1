/*
 * Holds one interview question; its answer defaults to blank, and ReportInterview.answers skips
 * blank answers.
 */
package com.example.wakayamaportal.report

import java.util.UUID
import org.json.JSONObject

data class ReportInterviewQuestion(
val id:String=UUID.randomUUID().toString(),
val text:String,
val answer:String=""){
fun json()=JSONObject().put("id",id).put("text",text).put("answer",answer)
}
