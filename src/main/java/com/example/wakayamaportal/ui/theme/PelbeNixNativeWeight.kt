/*
 * Maps each weight to a font resource for every bundled family: resource for the default sans,
 * plexResource for PLEX_SANS_JP, and udResource for BIZ_UD. The UD family has only regular and
 * bold, so MEDIUM reuses the regular file.
 */
package com.example.wakayamaportal.ui.theme

import com.example.wakayamaportal.R

/**
 * Android View 向けの PelbeNix 各フォントの Regular / Medium / SemiBold の font resource。
 */
enum class PelbeNixNativeWeight(
    val resource: Int,
    val plexResource: Int,
    val udResource: Int,
) {
    REGULAR(
        resource = R.font.pelbenix_sans_regular,
        plexResource = R.font.pelbenix_plex_regular,
        udResource = R.font.pelbenix_udp_gothic_regular,
    ),
    MEDIUM(
        resource = R.font.pelbenix_sans_medium,
        plexResource = R.font.pelbenix_plex_medium,
        udResource = R.font.pelbenix_udp_gothic_regular,
    ),
    SEMIBOLD(
        resource = R.font.pelbenix_sans_semibold,
        plexResource = R.font.pelbenix_plex_semibold,
        udResource = R.font.pelbenix_udp_gothic_bold,
    ),
}
