package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun invokeNoteId(function: (String) -> Unit, note: StudyNote) = function(note.id)

private fun invokeNoteIdWithFlag(function: (String, Boolean) -> Unit, note: StudyNote, z: Boolean) = function(note.id, z)

/**
 * Passes the index and its predecessor, e.g. 3 gives (3, 2). Nothing here checks bounds, so 0
 * gives (0, -1).
 */
private fun invokePreviousIndex(function: (Int, Int) -> Unit, i: Int) = function(i, i - 1)

/**
 * Passes the index and its successor, e.g. 3 gives (3, 4). The last index gives lastIndex + 1.
 */
private fun invokeNextIndex(function: (Int, Int) -> Unit, i: Int) = function(i, i + 1)

// The arrow is dimmed when the note is already the last one in the list.
@Composable
private fun NoteCollectionArrow(i: Int, list: List<*>, colors: PelbeNixThemeColors) {
    // For an empty list lastIndex is -1, so every index is dimmed.
    AppIcon(
        UiSymbol.ArrowDown,
        Modifier.size(22.dp),
        if (i < list.lastIndex) colors.primary else colors.muted.copy(alpha = 0.4f)
    )
}

// Marks the collection as busy, clears the previous message and starts the load in the given scope.
private fun startCollectionLoad(scope: CoroutineScope, `notes$delegate`: MutableState<Boolean>, `selected$delegate`: MutableState<String?>, context: Context, notes: List<StudyNote>, loadError: MutableState<*>, scan: MutableState<*>): () -> Unit = {
    setCollectionOpen(`notes$delegate`, true)
    setCollectionSelection(`selected$delegate`, null)
    scope.launch {
        // The open flag and cleared selection are set before this coroutine starts.
        runCollectionLoad(context, notes, loadError, `notes$delegate`, scan, `selected$delegate`)
    }
}

/**
 * Same steps as startCollectionLoad, but it takes no note list and runs runCollectionLoadAll.
 */
private fun startCollectionLoadAlt(scope: CoroutineScope, `notes$delegate`: MutableState<Boolean>, `selected$delegate`: MutableState<String?>, context: Context, loadError: MutableState<*>, scan: MutableState<*>): () -> Unit = {
    setCollectionOpen(`notes$delegate`, true)
    setCollectionSelection(`selected$delegate`, null)
    scope.launch {
        runCollectionLoadAll(context, loadError, `notes$delegate`, scan, `selected$delegate`)
    }
}

private fun readCollectionOpen(`collectionOpen$delegate`: MutableState<Boolean>): Boolean {
    return `collectionOpen$delegate`.value
}

private fun writeCollectionOpen(`collectionOpen$delegate`: MutableState<Boolean>, value: Boolean) {
    `collectionOpen$delegate`.value = value
}

/**
 * The flag is cleared before closeViewer runs.
 */
private fun dismissCollectionOpen(`collectionOpen$delegate`: MutableState<Boolean>, closeViewer: () -> Unit): () -> Unit = {
    writeCollectionOpen(`collectionOpen$delegate`, false)
    closeViewer()
}
