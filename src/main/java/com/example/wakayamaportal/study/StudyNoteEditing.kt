package com.example.wakayamaportal.study

internal fun applyMemoDraft(note: StudyNote?, draft: NoteMemoDraft, now: Long): MemoSaveResult =
    when {
        note == null -> MemoSaveResult.Missing
        draft.conflictsWith(note) -> MemoSaveResult.Conflict(note)
        else -> MemoSaveResult.Saved(note.copy(userMemo = draft.text, updatedAt = now))
    }

internal fun mergeNoteSyncSnapshot(
    before: List<StudyNote>,
    current: List<StudyNote>,
    incoming: List<StudyNote>,
    protectedIds: Set<String> = emptySet(),
    deletedIds: Set<String> = emptySet(),
): NoteSyncMerge {
    val beforeByIdentifier = before.associateBy { it.id }
    val currentByIdentifier = current.associateBy { it.id }
    val incomingByIdentifier = incoming.associateBy { it.id }
    // Only unprotected identifiers left unchanged locally since `before` take the incoming version.
    val unprotectedLocalChangesToCarryForward = (beforeByIdentifier.keys + incomingByIdentifier.keys + deletedIds)
        .filterTo(mutableSetOf()) { identifier ->
            identifier !in protectedIds &&
                currentByIdentifier[identifier] == beforeByIdentifier[identifier]
        }
    /**
     * Identifiers absent from both before and current count as unchanged, so new incoming notes
     * are added; one missing from incoming is removed.
     */
    val overlaid = currentByIdentifier.toMutableMap()
    unprotectedLocalChangesToCarryForward.forEach { identifier ->
        val imported = incomingByIdentifier[identifier]
        if (imported == null) overlaid.remove(identifier) else overlaid[identifier] = imported
    }
    return NoteSyncMerge(overlaid.values.sortedByDescending { it.createdAt }, unprotectedLocalChangesToCarryForward)
}

/** The two editable text fields of a collection. */
enum class CollectionTextField { TITLE, MEMO }

internal fun StudyNoteCollection.text(field: CollectionTextField): String =
    if (field == CollectionTextField.MEMO) userMemo else title

sealed interface CollectionTextSaveResult {
    data class Saved(val collection: StudyNoteCollection) : CollectionTextSaveResult
    data class Conflict(val latest: StudyNoteCollection, val field: CollectionTextField) : CollectionTextSaveResult {
        val currentText: String
            get() = latest.text(this.field)
    }
    data object Missing : CollectionTextSaveResult
}

/**
 * Like a memo draft: a stored text that matches neither the base the edit started from nor the
 * text being saved (an echoed save) is a conflict.
 */
internal fun applyCollectionText(collection: StudyNoteCollection?, field: CollectionTextField, base: String, text: String, now: Long): CollectionTextSaveResult {
    if (collection == null) return CollectionTextSaveResult.Missing
    val stored = collection.text(field)
    // What this save stores: a title is trimmed, and a blank one gets the default name.
    val saved = if (field == CollectionTextField.MEMO) text else text.trim().ifBlank { "授業まとめ" }
    if (stored != base && stored != text && stored != saved) return CollectionTextSaveResult.Conflict(collection, field)
    val updatedAt = maxOf(now, collection.updatedAt + 1L)
    return CollectionTextSaveResult.Saved(
        if (field == CollectionTextField.MEMO) collection.copy(userMemo = saved, updatedAt = updatedAt)
        else collection.copy(title = saved, updatedAt = updatedAt)
    )
}
