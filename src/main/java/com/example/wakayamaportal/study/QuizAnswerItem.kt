/*
 * Draws one quiz answer candidate as a lazy-list row: given a row index, it shows that candidate's
 * text in a card whose text can be selected.
 */
package com.example.wakayamaportal.study

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.wakayamaportal.ui.theme.PelbeNixCard

import kotlin.collections.IndexedValue

private class QuizAnswerItem(
    private val items: List<IndexedValue<QuizAnswerCandidate>>,
    private val context: Context
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or this lookup throws.
        val candidate = items[i].value
        PelbeNixCard(
            content = { SelectionContainer { Text(candidate.text) } }
        )
    }
}
