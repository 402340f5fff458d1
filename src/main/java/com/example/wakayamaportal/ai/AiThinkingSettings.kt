package com.example.wakayamaportal.ai

import android.content.Context
import androidx.core.content.edit

internal object AiThinkingSettings {
    private const val PrefsName = "pelbenix_ai_thinking"
    private const val Key = "thinking_level"

    fun load(context: Context, isPremium: Boolean): AiThinkingLevel {
        val raw = context.applicationContext
            .getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
            .getString(Key, null)
        // An unrecognized saved value becomes LOW, not the plan default. A saved XHIGH stays
        // stored but reads as HIGH when not premium.
        val saved = if (raw.isNullOrBlank()) AiThinkingLevel.defaultForPlan(isPremium) else AiThinkingLevel.fromApiValue(raw)
        return saved.clampForPlan(isPremium)
    }

    fun loadRawOrDefault(context: Context): AiThinkingLevel {
        val raw = context.applicationContext
            .getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
            .getString(Key, null)
        // No plan clamp is applied here, and a missing value gives LOW.
        return if (raw.isNullOrBlank()) AiThinkingLevel.LOW else AiThinkingLevel.fromApiValue(raw)
    }

    /**
     * The apiValue is stored because fromApiValue parses it back.
     */
    fun save(context: Context, level: AiThinkingLevel) {
        context.applicationContext.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
            .edit { putString(Key, level.apiValue) }
    }
}
