/*
 * Pairs a resolved theme id with the custom config loaded alongside it.
 */
package com.example.wakayamaportal.ui.theme

data class PelbeNixThemeSelection(
    val id: String,
    val customConfig: CustomThemeConfig
)
