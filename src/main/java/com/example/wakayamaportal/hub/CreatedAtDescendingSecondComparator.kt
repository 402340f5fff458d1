/*
 * Orders study notes newest first by comparing b's createdAt against a's.
 */
package com.example.wakayamaportal.hub

import com.example.wakayamaportal.study.StudyNote

private class CreatedAtDescendingSecondComparator : Comparator<StudyNote> {
    override fun compare(a: StudyNote, b: StudyNote): Int = compareValues(b.createdAt, a.createdAt)
}
