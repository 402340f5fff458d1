/*
 * Orders study notes by the series index parsed from their lesson titles; titles with no series
 * info get Int.MAX_VALUE and sort last.
 */
package com.example.wakayamaportal.hub

import com.example.wakayamaportal.study.StudyNote

private class SeriesIndexComparator : Comparator<StudyNote> {
    override fun compare(a: StudyNote, b: StudyNote): Int =
        compareValues(parseStudyNoteSeriesInfo(a.lessonTitle)?.index ?: Int.MAX_VALUE, parseStudyNoteSeriesInfo(b.lessonTitle)?.index ?: Int.MAX_VALUE)
}
