/*
 * Checks, in memory and with no store or screen, how note titles are parsed into series, how
 * collection suggestions are built from notes and existing collections, and how the local evidence
 * search scores notes against a question.
 */
package com.example.wakayamaportal.hub

import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteCollection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules behind title-series suggestions and the local evidence search. */
@RunWith(RobolectricTestRunner::class)
class NoteOrganizationTest {
    /**
     * Only id, title and summary vary; course is fixed, and every other positional field is an
     * empty string, a zero time, an empty JSON array or a fixed flag.
     */
    private fun note(id: String, title: String, summary: String = "") = StudyNote(
        id, "線形代数", title, "", "", 0L, 0L, summary, "[]", "[]", "[]", "[]", "[]", "[]", "[]", "[]", "", "", "", false, "", 1, true
    )

    private fun collection(title: String, vararg ids: String) =
        StudyNoteCollection("c", "線形代数", title, ids.toList(), 0L, 0L, "", "[]", "", false)

    @Test
    fun seriesSuggestionsCreateOrCompleteACollection() {
        // Full-width colon, brackets and slash are accepted: the series title is the text before
        // them, and the result is part 2 of 3.
        assertEquals(StudyNoteSeriesInfo("行列", 2, 3), parseStudyNoteSeriesInfo("行列：（2／3）"))
        // A part number above the total, as in 4 of 3, is rejected.
        assertNull(parseStudyNoteSeriesInfo("行列 (4/3)"))
        // Part 0 is rejected too, so numbering starts at 1.
        assertNull(parseStudyNoteSeriesInfo("行列 (0/3)"))

        val notes = listOf(note("b", "行列 (2/3)"), note("a", "行列 (1/3)"), note("z", "固有値 (1/1)"), note("c", "行列 (3/3)"))
        // single() also proves that the one-part 固有値 (1/1) series yields no suggestion, while the
        // shuffled 行列 notes come back in part order.
        val fresh = buildStudyNoteCollectionSuggestions(notes, emptyList()).single()
        assertEquals("行列", fresh.title)
        assertEquals(listOf("a", "b", "c"), fresh.notes.map { it.id })
        assertEquals(3 to 3, fresh.savedCount to fresh.totalCount)

        // An existing collection holding part of the series is offered only the missing notes.
        val partial = collection("行列のまとめ", "b")
        // The existing collection is matched through the note it holds, even though its title
        // differs from the series title.
        val completing = buildStudyNoteCollectionSuggestions(notes, listOf(partial)).single()
        assertEquals(partial, completing.existingCollection)
        assertEquals(listOf("a", "c"), completing.notes.map { it.id })
        // A collection that already holds all three series notes leaves nothing to suggest.
        assertTrue(buildStudyNoteCollectionSuggestions(notes, listOf(collection("行列", "a", "b", "c"))).isEmpty())
    }

    @Test
    fun localEvidenceSearchRanksFullHitsAboveTwoCharacterPrefixes() {
        val notes = listOf(
            note("p", "第1回", "統計学の基礎では平均と分散を扱う。"),
            note("q", "第2回", "統計の歴史は国勢調査から始まった。"),
        )
        // 統計学 appears whole in p's summary, which scores 5; q holds only the two-character prefix
        // 統計, which scores 1, so p ranks first.
        val found = findStudyAnswerCandidates("統計学 とは？", notes)
        assertEquals(listOf("第1回", "第2回"), found.map { it.title })
        assertEquals(listOf(5, 1), found.map { it.score })
        // A query made only of punctuation finds no candidate.
        assertTrue(findStudyAnswerCandidates("？", notes).isEmpty())
    }
}
