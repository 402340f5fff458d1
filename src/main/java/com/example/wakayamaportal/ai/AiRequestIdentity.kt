package com.example.wakayamaportal.ai

import org.json.JSONObject

data class AiRequestIdentity(
    val studentId: String,
    val identityHash: String,
    val nickname: String,
    val deviceId: String,
    val deviceLabel: String,
    val bearerToken: String = ""
) {
    /**
     * Writes into and returns the same payload; bearerToken is never added to it.
     */
    fun attachTo(payload: JSONObject): JSONObject {
        return payload
            .put("student_id", studentId)
            .put("identity_hash", identityHash)
            .put("nickname", nickname)
            .put("device_id", deviceId)
            .put("device_label", deviceLabel)
    }
}
