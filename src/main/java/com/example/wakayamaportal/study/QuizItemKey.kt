/*
 * Looks up the reference at a row index and returns its key from the given key function.
 */
package com.example.wakayamaportal.study

private class QuizItemKey(
    private val key: (StudyReference) -> Any,
    private val items: List<StudyReference>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
