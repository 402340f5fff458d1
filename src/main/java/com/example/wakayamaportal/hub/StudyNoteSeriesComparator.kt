/*
 * Orders study notes ascending by the series index parsed from each lesson title; titles that
 * yield no series info take Int.MAX_VALUE and sort last.
 */
package com.example.wakayamaportal.hub

import com.example.wakayamaportal.study.StudyNote

class StudyNoteSeriesComparator : Comparator<StudyNote> {
    override fun compare(a: StudyNote, b: StudyNote): Int {
        val aSeries = parseStudyNoteSeriesInfo(a.lessonTitle)?.index ?: Int.MAX_VALUE
        val bSeries = parseStudyNoteSeriesInfo(b.lessonTitle)?.index ?: Int.MAX_VALUE
        return aSeries.compareTo(bSeries)
    }
}
