/*
 * Keeps one calendar document as JSON text behind a FeatureDocumentAccess, and runs each read,
 * change, backup and restore inside that access's transaction. Text is decoded into a
 * CalendarDocument on the way in and encoded on the way out. Absent text reads as an empty
 * document. Text that fails to decode raises an IllegalStateException, so callers stop before
 * anything is written.
 */
package com.example.wakayamaportal.calendar

import com.example.wakayamaportal.storage.FeatureDocumentAccess
import com.example.wakayamaportal.storage.FileDocumentAccess
import java.io.File
import org.json.JSONObject

class CalendarStore internal constructor(private val access: FeatureDocumentAccess) {
    constructor(file: File) : this(FileDocumentAccess(file))

    internal fun read(): CalendarDocument = access.transaction { raw, _ -> decode(raw) }

    internal fun update(change: (CalendarDocument) -> CalendarDocument) {
        access.transaction { raw, write ->
            val current = decode(raw)
            val next = change(current)
            // The write is skipped when the change returns an equal document, so an update that
            // changes nothing leaves the stored text as it was.
            if (current != next) write(encode(next))
        }
    }

    /**
     * The stored text is decoded only as a check, so a backup fails rather than copying unreadable
     * text. When nothing is stored yet, the bytes of an empty document's encoding are returned
     * instead.
     */
    internal fun backupBytes(): ByteArray = access.transaction { raw, _ ->
        decode(raw)
        (raw ?: encode(CalendarDocument())).toByteArray(Charsets.UTF_8)
    }

    internal fun restoreFromBackup(document: CalendarDocument) {
        access.transaction { _, write -> write(encode(document)) }
    }

    /**
     * A backup goes through the same checks as stored text, so it can be rejected before
     * restoreFromBackup overwrites anything.
     */
    internal fun parseBackup(raw: String): CalendarDocument = decode(raw)

    private fun decode(raw: String?): CalendarDocument {
        if (raw == null) return CalendarDocument()
        return try {
            val root = JSONObject(raw)
            // getInt also throws when the key is missing, so only text that explicitly declares
            // version 1 is accepted.
            if (root.getInt("schemaVersion") != 1) {
                throw IllegalArgumentException("未対応のカレンダー保存形式です。")
            }
            CalendarDocument(
                data = decodeData(root.getJSONObject("data")),
                undo = root.takeUnless { it.isNull("undo") }?.getJSONObject("undo")?.let(::decodeData)
            )
        } catch (exception: Exception) {
            // Every failure here is wrapped, including the version check and the require failures
            // raised inside decodeData.
            throw IllegalStateException("個人カレンダーを読み込めません。元の記録を保護するため変更を中止しました。", exception)
        }
    }

    // The encoded text is decoded once more so that nothing unreadable is ever written.
    private fun encode(document: CalendarDocument): String = JSONObject()
        .put("schemaVersion", 1)
        .put("data", encodeData(document.data))
        .put("undo", document.undo?.let(::encodeData) ?: JSONObject.NULL)
        .also { decode(it.toString()) }
        .toString()
}
