/*
 * Result of a download: sanitized name, MediaStore URI or null, MIME type.
 */
package com.example.wakayamaportal

import android.net.Uri

data class WebViewDownloadResult(
    val fileName: String,
    val uri: Uri?,
    val mimeType: String
)
