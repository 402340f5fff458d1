/*
 * Defines the portal's fixed Compose color palette as top-level constants. The first group uses
 * literal ARGB values, and the rest are role-named aliases that point back to them, so editing one
 * literal can recolor several roles.
 */
package com.example.wakayamaportal.ui.theme

import androidx.compose.ui.graphics.Color

val PortalPrimary = Color(0xFF233644)
val PortalPrimaryDeep = Color(0xFF172E3D)
val PortalSecondary = Color(0xFF176E91)
val PortalSeaFoam = Color(0xFFE4F3F8)
val PortalSeaMist = Color(0xFFF2F7FA)
val PortalAccent = Color(0xFFE9F0F4)
val PortalAccentSoft = Color(0xFFF1F6F8)
val PortalDanger = Color(0xFFB33D3A)
val PortalDangerSoft = Color(0xFFFBEDEB)
val PortalSuccessSoft = Color(0xFFEAF4EE)
val PortalCard = Color(0xFFFFFFFF)
/**
 * From here on, most names are aliases. PortalPrimary feeds PortalTextPrimary, then PortalNavy,
 * PortalPanel, PortalBlue and PortalLightText, so changing it changes all of those.
 */
val PortalTextPrimary = PortalPrimary
val PortalTextSecondary = Color(0xFF5F707C)
val PortalBorder = Color(0xFFD9E4EA)
val PortalSurfaceTint = PortalAccent
val PortalWhite = Color(0xFFFFFFFF)
val PortalNavy = PortalTextPrimary
val PortalPanel = PortalNavy
val PortalPanelAlt = PortalSecondary
val PortalBlue = PortalPanel
val PortalBlueDark = PortalPrimaryDeep
val PortalGreen = Color(0xFF23714D)
val PortalOrange = Color(0xFF875C13)
val PortalRed = PortalDanger
val PortalText = PortalWhite
val PortalMuted = PortalTextSecondary
val PortalLightBackground = PortalSeaMist
val PortalLightSurface = PortalCard
val PortalLightText = PortalBlue

