/*
 * Turns a lazy-list row index into a content type by passing the reference at that index to the
 * given function.
 */
package com.example.wakayamaportal.study

private class QuizItemContentType(
    private val contentType: (StudyReference) -> Any?,
    private val items: List<StudyReference>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
