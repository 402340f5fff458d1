/*
 * Describes one app update: version, required flag, APK URL, SHA-256 checksum and display text.
 */
package com.example.wakayamaportal.update

data class AppUpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val required: Boolean,
    val apkUrl: String,
    val sha256: String,
    val title: String,
    val summary: String,
    val notes: List<String>
)
