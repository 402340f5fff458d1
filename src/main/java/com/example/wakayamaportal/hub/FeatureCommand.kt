/*
 * Holds a titled no-argument action, with keywords that default to empty.
 */
package com.example.wakayamaportal.hub

data class FeatureCommand(
    val title: String,
    val keywords: String = "",
    val action: () -> Unit,
)
