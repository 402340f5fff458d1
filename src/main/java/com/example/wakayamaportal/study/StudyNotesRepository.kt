/*
 * Wraps the note store and backup sync for the study notes screen, and builds a merged list of
 * course names. Each note update is passed straight to the store by note id.
 */
package com.example.wakayamaportal.study

import android.content.Context
import com.example.wakayamaportal.AppBackupManager
import com.example.wakayamaportal.hub.HubLocalStore

class StudyNotesRepository(context: Context) {
    private val appContext = context.applicationContext
    private val store = StudyNoteStore(appContext)

    fun load(): List<StudyNote> = store.loadNotesStrict()

    fun sync() {
        AppBackupManager.syncIfRemoteChanged(appContext)
    }

    fun saveMemo(draft: NoteMemoDraft): MemoSaveResult = store.saveMemoDraft(draft)

    fun reviewed(id: String, value: Boolean) {
        store.updateReviewed(id, value)
    }

    fun title(id: String, value: String) {
        store.updateLessonTitle(id, value)
    }

    fun course(id: String, value: String) {
        store.updateCourseName(id, value)
    }

    fun report(id: String, value: String) {
        store.updateReportMaterialPack(id, value)
    }

    fun delete(id: String) {
        store.deleteNote(id)
    }

    /**
     * Combines hub course titles, today's schedule titles and the notes' course names, and cleans
     * each one. It then drops blanks and the 未分類 label before de-duplicating and sorting without
     * regard to case. De-duplication is case-sensitive, so "Math" and "math" both remain, side by
     * side.
     */
    fun courseNames(notes: List<StudyNote>): List<String> {
        val hubStore = HubLocalStore(appContext)
        return (
            hubStore.loadCourses().map { it.title } +
                hubStore.loadTodaySchedule().map { it.title } +
                notes.map { it.courseName }
            )
            .map { cleanLabel(it) }
            .filter { it.isNotBlank() && it != "未分類" }
            .distinct()
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
    }
}
