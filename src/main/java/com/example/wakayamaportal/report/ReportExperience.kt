/*
 * Holds one titled text entry of a given kind, with a fresh random UUID unless supplied.
 */
package com.example.wakayamaportal.report

import java.util.UUID
import org.json.JSONObject

data class ReportExperience(
val id:String=UUID.randomUUID().toString(),
val kind:String="経験",
val title:String="",
val text:String=""){
fun json()=JSONObject().put("id",id).put("kind",kind).put("title",title).put("text",text)
}
