package com.example.wakayamaportal.study

internal data class NoteMemoDraft(
    val text: String,
    val expectedUpdatedAt: Long,
) {
    /**
     * A draft is stale once the stored note's updatedAt differs from the one it was read with, so
     * a newer save is not overwritten.
     */
    fun conflictsWith(note: StudyNote): Boolean =
        note.updatedAt != expectedUpdatedAt
}

internal sealed class MemoSaveResult {
    data class Saved(val note: StudyNote) : MemoSaveResult()
    /**
     * Holds the stored note so the newer version can be shown.
     */
    data class Conflict(val latestNote: StudyNote) : MemoSaveResult()
    data object Missing : MemoSaveResult()
}

internal fun applyMemoDraft(note: StudyNote?, draft: NoteMemoDraft, now: Long): MemoSaveResult =
    when {
        note == null -> MemoSaveResult.Missing
        draft.conflictsWith(note) -> MemoSaveResult.Conflict(note)
        else -> MemoSaveResult.Saved(note.copy(userMemo = draft.text, updatedAt = now))
    }

internal data class NoteSyncMerge(
    val notes: List<StudyNote>,
    val protectedChangedIdentifiers: Set<String>,
)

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
