/*
 * Sends, lists, fetches and deletes note-transfer rows over a REST endpoint under projectUrl. Each
 * public method goes through request, which checks the scheme and session, makes one HTTP call
 * with the session's bearer token and the API key, turns non-2xx codes into user-facing errors,
 * and returns the body capped at 2,000,000 bytes. NoteTransferCodec builds and verifies the rows.
 * The session provider is read again for the owner id, so it is called more than once per
 * operation.
 */
package jp.pelbenix.transfer

import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

class NoteTransferClient(
    private val projectUrl: String,
    private val apiKey: String,
    private val sessionProvider: () -> TransferSession,
    private val allowLocalTest: Boolean = false,
) {
    private fun request(method: String, query: String, body: JSONObject? = null): String {
        val uri = URI.create(projectUrl)
        // HTTPS only; plain HTTP is accepted for loopback hosts when local testing is enabled.
        require(
            uri.scheme == "https" ||
                allowLocalTest && uri.scheme == "http" && uri.host in listOf("127.0.0.1", "localhost"),
        )
        // Resolved on every call, so a changed login takes effect on the next request.
        val session = sessionProvider()
        require(session.ownerId.isNotBlank() && session.accessToken.isNotBlank()) {
            "同じWaDailyアカウントでログインしてください。"
        }
        val url = URI.create(projectUrl.trimEnd('/') + "/rest/v1/pelbenix_note_transfers$query").toURL()
        val connection = url.openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx response falls into the else branch as an
            // error.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.requestMethod = method
            connection.setRequestProperty("Authorization", "Bearer ${session.accessToken}")
            connection.setRequestProperty("apikey", apiKey)
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (body != null) {
                // Asks the server to skip rows that conflict on the on_conflict columns and to
                // send no body back.
                connection.setRequestProperty("Prefer", "resolution=ignore-duplicates,return=minimal")
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IllegalStateException(
                    when (code) {
                        401, 403 -> "ログイン状態と受け渡しの権限を確認してください。"
                        404 -> "1件ずつ送受信するためのサーバー準備がまだ完了していません。"
                        413 -> "送信サイズが上限を超えています。ノートは端末に保持しています。"
                        else -> "送受信できませんでした（HTTP $code）。データを保持しています。再操作できます。"
                    },
                )
            }
            return connection.inputStream.use { it.readBytesLimited(2_000_000) }.toString(Charsets.UTF_8)
        } finally {
            connection.disconnect()
        }
    }

    fun send(device: String, note: JSONObject): String {
        val row = NoteTransferCodec.row(sessionProvider().ownerId, device, note)
        // transfer_id hashes device, note id and content, so resending an unchanged note from the
        // same device gives the same id.
        request("POST", "?on_conflict=owner_id,transfer_id", row)
        return row.getString("transfer_id")
    }

    fun list(offset: Int = 0): List<JSONObject> {
        require(offset >= 0)
        val select = "owner_id,transfer_id,source_device,note_id,content_hash,title,course_name,created_at"
        // Pages of 50, newest first; transfer_id breaks ties on created_at so the paging order
        // stays stable.
        val response = JSONArray(
            request(
                "GET",
                "?select=$select&order=created_at.desc,transfer_id.desc&limit=50&offset=$offset",
            ),
        )
        return List(response.length()) { response.getJSONObject(it) }
    }

    fun fetch(id: String): JSONObject {
        // Only 64 lowercase hex characters, the shape of hash output, are accepted, which also
        // keeps the id from changing the query string.
        require(id.matches(Regex("[0-9a-f]{64}")))
        val response = JSONArray(request("GET", "?select=*&transfer_id=eq.$id&limit=1"))
        require(response.length() == 1) { "送信データが見つかりません。受取一覧を更新してください。" }
        val row = response.getJSONObject(0)
        require(row.getString("transfer_id") == id)
        // Called only for its checks: it throws if the row belongs to another owner or if its
        // columns don't match the payload.
        NoteTransferCodec.note(row, sessionProvider().ownerId)
        return row
    }

    fun remove(id: String) {
        require(id.matches(Regex("[0-9a-f]{64}")))
        request("DELETE", "?transfer_id=eq.$id")
    }
}
