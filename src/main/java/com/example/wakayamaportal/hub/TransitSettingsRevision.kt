/*
 * Publishes a shared settings revision as a StateFlow that observers collect to notice saved
 * changes.
 */
package com.example.wakayamaportal.hub

import kotlinx.coroutines.flow.MutableStateFlow

/** 設定の改訂番号。bump() のたびに 1 増える。 */
object TransitSettingsRevision {
    private val mutable = MutableStateFlow(0L)
    val flow: MutableStateFlow<Long> = mutable

    fun bump() {
        mutable.value += 1L
    }
}
