/*
 * Builds a report material pack on the IO dispatcher and reports the outcome through Compose state
 * and a callback. On success the returned label goes to the callback and the pack section is
 * expanded; on failure an error message is set instead.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteCollection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportPackSaveTask(
    context: Context,
    collection: StudyNoteCollection,
    notes: List<StudyNote>,
    reportPackLoading: MutableState<Boolean>,
    onReportMaterialPackSaved: (String) -> Unit,
    reportPackExpanded: MutableState<Boolean>,
    reportPackError: MutableState<String?>
) {
    val result = runCatching {
        withContext(Dispatchers.IO) {
            reportPackMaterialWork(context, collection, notes)
        }
    }
    // Cleared before branching, so loading stops whether generation succeeded or threw.
    reportPackLoading.value = false
    result.onSuccess { savedLabel ->
        onReportMaterialPackSaved(savedLabel)
        reportPackExpanded.value = true
    }
    result.onFailure { throwable ->
        reportPackError.value = throwable.message ?: "レポート素材パックの作成に失敗しました。"
    }
}
