package com.example.wakayamaportal.storage

/**
 * Hands a block one document's stored text, or null, and a replacing writer.
 */
interface FeatureDocumentAccess {
    fun <T> transaction(block: (text: String?, write: (String) -> Unit) -> T): T
}
