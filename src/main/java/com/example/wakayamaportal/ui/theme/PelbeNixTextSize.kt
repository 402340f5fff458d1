/*
 * Each multiplier scales a view's recorded base size. For example, 14px at EXTRA_LARGE becomes
 * 18.2px.
 */
package com.example.wakayamaportal.ui.theme

/**
 * ユーザーが選択する本文サイズ。
 * multiplier は各テキストの基準サイズに掛ける倍率。
 */
enum class PelbeNixTextSize(
    val id: String,
    val label: String,
    val multiplier: Float,
) {
    SMALL("small", "小さめ", 0.9f),
    STANDARD("standard", "標準", 1.0f),
    LARGE("large", "大きめ", 1.15f),
    EXTRA_LARGE("extra_large", "さらに大きく", 1.3f),
}
