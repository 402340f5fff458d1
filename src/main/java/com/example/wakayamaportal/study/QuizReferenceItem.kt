/*
 * Draws one study reference as a clickable card with its title; each click toggles that
 * reference's selection through the quiz view model.
 */
package com.example.wakayamaportal.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.example.wakayamaportal.ui.theme.PelbeNixCard

private class QuizReferenceItem(
    private val items: List<StudyReference>,
    private val stateDelegate: State<QuizUiState>,
    private val model: QuizHelperViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val reference = items[i]
        // The lambda reads selectedIds when clicked, not when remembered, so it sees the current
        // set: it passes true when the id is absent and false when it is present.
        val onClick = remember(stateDelegate, model, reference) {
            { model.select(reference.id, reference.id !in stateDelegate.value.selectedIds) }
        }
        PelbeNixCard(
            onClick = onClick,
            content = { Text(reference.title) }
        )
    }
}
