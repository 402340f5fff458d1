/*
 * Orders course groups so that groups with any notes or collections come before empty ones; groups
 * on the same side compare equal.
 */
package com.example.wakayamaportal.hub

class StudyNoteCourseGroupRecencyComparator : Comparator<StudyNoteCourseGroup> {
    override fun compare(a: StudyNoteCourseGroup, b: StudyNoteCourseGroup): Int =
        // 中身のあるグループを先に並べるため、左右を入れ替える。
        (b.notes.isNotEmpty() || b.collections.isNotEmpty())
            .compareTo(a.notes.isNotEmpty() || a.collections.isNotEmpty())
}
