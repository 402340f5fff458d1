package com.example.wakayamaportal.hub

/**
 * Sealed, so a when over targets must cover every case.
 */
sealed interface RestoreTarget {
    data object Cloud : RestoreTarget
}
