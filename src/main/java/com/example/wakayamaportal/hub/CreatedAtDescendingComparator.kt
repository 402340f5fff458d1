/*
 * Orders study notes newest first by swapping the compareValues arguments on createdAt.
 */
package com.example.wakayamaportal.hub

import com.example.wakayamaportal.study.StudyNote

private class CreatedAtDescendingComparator : Comparator<StudyNote> {
    override fun compare(a: StudyNote, b: StudyNote): Int = compareValues(b.createdAt, a.createdAt)
}
