package com.example.wakayamaportal.hub

import android.net.Uri

/**
 * Sealed, so a when over targets must cover every case.
 */
sealed interface RestoreTarget {
    data object Cloud : RestoreTarget
    /** The newest of the phone's own daily backups. */
    data object Latest : RestoreTarget
    /** A backup file the user picked (one exported to Downloads, say). */
    data class File(val uri: Uri) : RestoreTarget
}
