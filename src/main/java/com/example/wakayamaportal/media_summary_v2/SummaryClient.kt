/*
 * Requests a JSON summary of a titled course transcript; implementers need only the three-argument
 * form, which the four-argument default calls.
 */
package com.example.wakayamaportal.media_summary_v2

import org.json.JSONObject

interface SummaryClient {
    fun summarize(title: String, courseName: String, transcript: String): JSONObject

    /** Ignores [thinkingLevel] unless an implementation overrides it. */
    fun summarize(
        title: String,
        courseName: String,
        transcript: String,
        thinkingLevel: String
    ): JSONObject = summarize(title, courseName, transcript)
}
