/*
 * Forwards each string argument to the view model's memo function.
 */
package com.example.wakayamaportal.study

private class MemoReference(private val receiver: StudyNotesViewModel) : (String) -> Unit {
    override fun invoke(p1: String) = receiver.memo(p1)
}
