package com.example.wakayamaportal.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

// The screens call the extension properties `isDesk` and `semantic` of PelbeNixAppearance.kt in
// plain-function form (`isDesk(colors)`, `getSemantic(colors)`); these read the same properties.

fun isDesk(theme: PelbeNixThemeColors): Boolean = theme.isDesk

fun getSemantic(theme: PelbeNixThemeColors): PelbeNixSemanticColors = theme.semantic

// The lower-case names the screens import for values declared in upper case (Color.kt,
// PelbeNixAppearance.kt, PelbeNixDesk.kt, PelbeNixThemePreferences.kt, CustomTheme.kt). They sit in
// a file of their own: beside their upper-case twins the JVM getters would clash.
val portalAccent: Color get() = PortalAccent
val portalBlue: Color get() = PortalBlue
val portalBlueDark: Color get() = PortalBlueDark
val portalBorder: Color get() = PortalBorder
val portalDanger: Color get() = PortalDanger
val portalLightBackground: Color get() = PortalLightBackground
val portalLightText: Color get() = PortalLightText
val portalMuted: Color get() = PortalMuted
val portalPanelAlt: Color get() = PortalPanelAlt
val portalRed: Color get() = PortalRed
val portalSecondary: Color get() = PortalSecondary
val deskLine: Dp get() = DeskLine
val deskInk: Color get() = DeskInk
val deskPaper: Color get() = DeskPaper
val deskNote: Color get() = DeskNote
val seasidePelbeNixTheme: PelbeNixThemeColors get() = SeasidePelbeNixTheme
val pelbeNixThemeDefinitions: List<PelbeNixThemeColors> get() = PelbeNixThemeDefinitions
val localPelbeNixTheme get() = LocalPelbeNixTheme
val defaultCustomThemeConfig: CustomThemeConfig get() = DefaultCustomThemeConfig
val pelbeNixThemePreferenceKeys: Set<String> get() = PelbeNixThemePreferenceKeys
