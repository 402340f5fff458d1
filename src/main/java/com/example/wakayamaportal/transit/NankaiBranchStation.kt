/*
 * A named station on a numbered line, with optional alternate names.
 */
package com.example.wakayamaportal.transit

data class NankaiBranchStation(
    val lineId: Int,
    val lineName: String,
    val name: String,
    val aliases: Set<String> = emptySet(),
)
