/*
 * Defines four reasoning-depth levels, each with an API string, short label, hint and premium
 * flag, plus helpers to parse stored strings and pick plan defaults.
 */
package com.example.wakayamaportal.ai

import java.util.Locale

internal enum class AiThinkingLevel(
    val apiValue: String,
    val label: String,
    val hint: String,
    val premiumOnly: Boolean,
) {
    LOW("low", "低", "速め・控えめ", false),
    MEDIUM("medium", "中", "バランス", false),
    HIGH("high", "高", "丁寧な推論", false),
    XHIGH("xhigh", "最高", "最深推論（プレミアム）", true);

    /**
     * Only XHIGH is premium-only, so on a free plan it drops to HIGH; every other case returns
     * this unchanged.
     */
    fun clampForPlan(isPremium: Boolean): AiThinkingLevel =
        if (!isPremium && premiumOnly) HIGH else this

    companion object {
        /**
         * Matches trimmed, lowercased input against apiValue or enum name, so " XHIGH" gives
         * XHIGH; null, blank or unknown input gives fallback.
         */
        fun fromApiValue(raw: String?, fallback: AiThinkingLevel = LOW): AiThinkingLevel {
            val normalized = raw.orEmpty().trim().lowercase(Locale.ROOT)
            return entries.firstOrNull { it.apiValue == normalized || it.name.equals(normalized, ignoreCase = true) }
                ?: fallback
        }

        fun defaultForPlan(isPremium: Boolean): AiThinkingLevel =
            if (isPremium) MEDIUM else LOW
    }
}
