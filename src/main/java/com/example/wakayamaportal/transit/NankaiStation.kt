/*
 * One Nankai station's code, name, order, aliases and interchange flag.
 */
package com.example.wakayamaportal.transit

data class NankaiStation(
    val code: String,
    val name: String,
    val order: Int,
    val aliases: Set<String> = emptySet(),
    val interchange: Boolean = false
)
