/*
 * Provides one module-internal constant that callers can read to gate automatic syncing.
 */
package com.example.wakayamaportal.sync

internal object CloudSyncMode {
    // 自动同步开关，默认 false：关闭自动同步。
    val automaticEnabled: Boolean = false
}
