/*
 * Forwards the collection and its notes to the report-pack generator and returns its string; the
 * save task calls it on the IO dispatcher.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteCollection

internal fun reportPackMaterialWork(
    context: Context,
    collection: StudyNoteCollection,
    notes: List<StudyNote>
): String {
    return generateCollectionReportMaterialPack(context, collection, notes)
}
