/*
 * Orders files newest first by last-modified time, so the oldest ones sort last.
 */
package com.example.wakayamaportal

import java.io.File
import java.util.Comparator

class AppBackupManagerPruneOldBackupsComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
