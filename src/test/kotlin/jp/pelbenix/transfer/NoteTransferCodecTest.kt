/*
 * Checks NoteTransferCodec, which turns a note JSON into a transfer row for an owner and back. The
 * note() helper fills every key in textKeys plus fixed fields, and adds an "extra" key that
 * decoding must drop. The tests cover four things: a round trip, refusal of an edited row or a
 * wrong owner, fingerprints that stay the same across a reparse but change with the title, and
 * clean refusing a non-string Json field.
 */
package jp.pelbenix.transfer

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoteTransferCodecTest {
    private fun note(id: String = "n1", title: String = "第3回 線形代数") = JSONObject().apply {
        // Keys ending in Json get an empty JSON array string. All other text keys get an empty
        // string.
        NoteTransferCodec.textKeys.forEach { put(it, if (it.endsWith("Json")) "[]" else "") }
        put("id", id).put("lessonTitle", title).put("courseName", "数学")
        put("createdAt", 1L).put("updatedAt", 2L).put("videoCount", 0).put("isReviewed", false)
        put("audioDeleted", false).put("extra", "dropped")
    }

    @Test
    fun rowRoundTripsAndRejectsTampering() {
        val row = NoteTransferCodec.row("owner", "phone-1", note())
        val back = NoteTransferCodec.note(row, "owner")
        assertEquals("第3回 線形代数", back.getString("lessonTitle"))
        // note() sets audioDeleted to false, yet the decoded note reports true.
        assertTrue(back.getBoolean("audioDeleted"))
        assertTrue(!back.has("extra"))

        // The row is edited after it was built, so decoding it must throw.
        row.put("title", "changed")
        assertThrows(IllegalArgumentException::class.java) { NoteTransferCodec.note(row, "owner") }
        assertThrows(IllegalArgumentException::class.java) {
            // A row built for "owner" cannot be decoded as someone else's note.
            NoteTransferCodec.note(NoteTransferCodec.row("owner", "phone-1", note()), "someone-else")
        }
    }

    @Test
    fun fingerprintDependsOnContentNotOrder() {
        // A note reparsed from its own text keeps the same fingerprint.
        assertEquals(NoteTransferCodec.fingerprint(note()), NoteTransferCodec.fingerprint(JSONObject(note().toString())))
        assertNotEquals(NoteTransferCodec.fingerprint(note()), NoteTransferCodec.fingerprint(note(title = "第4回")))
        // sectionsJson set to the number 3 instead of a string is refused.
        assertThrows(IllegalArgumentException::class.java) { NoteTransferCodec.clean(note().put("sectionsJson", 3)) }
    }
}
