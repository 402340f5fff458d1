/*
 * Lists the selectable fonts, each with a stored id and display label.
 */
package com.example.wakayamaportal.ui.theme

enum class PelbeNixFont(val id: String, val label: String) {
    PLEX_SANS_JP("plex_sans_jp", "標準"),
    NOTO_SANS_JP("noto_sans_jp", "Noto Sans JP"),
    SYSTEM("system", "端末標準"),
    BIZ_UD("biz_ud", "BIZ UD ゴシック"),
}
