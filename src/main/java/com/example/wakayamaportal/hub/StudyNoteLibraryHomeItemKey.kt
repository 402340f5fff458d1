package com.example.wakayamaportal.hub

// Default content type for the library list items: always null.
internal object StudyNoteLibraryHomeItemKey : (Any?) -> Any? {
    /**
     * Returning null for every item puts all rows in one reuse group.
     */
    override fun invoke(item: Any?): Any? = null
}
