/*
 * Exposes the store's CourseVisibility as Compose state; update applies a transform through the
 * store and publishes its returned result, so observers recompose.
 */
package com.example.wakayamaportal.hub

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class CourseVisibilityController(private val store: CourseVisibilityStore) {
    var value by mutableStateOf(store.load()); private set
    fun reload() {
        value = store.load()
    }

    fun update(change: (CourseVisibility) -> CourseVisibility) {
        value = store.update(change)
    }
}
