/*
 * Orders study notes oldest first by comparing their createdAt values.
 */
package com.example.wakayamaportal.hub

import com.example.wakayamaportal.study.StudyNote

private class CreatedAtAscendingComparator : Comparator<StudyNote> {
    override fun compare(a: StudyNote, b: StudyNote): Int = compareValues(a.createdAt, b.createdAt)
}
