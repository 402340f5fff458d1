package com.example.wakayamaportal.ui.theme

// The screens call the extension properties `isDesk` and `semantic` of PelbeNixAppearance.kt in
// plain-function form (`isDesk(colors)`, `getSemantic(colors)`); these read the same properties.

fun isDesk(theme: PelbeNixThemeColors): Boolean = theme.isDesk

fun getSemantic(theme: PelbeNixThemeColors): PelbeNixSemanticColors = theme.semantic
