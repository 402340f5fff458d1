/*
 * Keeps a local AI-unlock flag in private SharedPreferences. saveUnlocked writes the flag together
 * with a label, the unlock time and an optional expiry in milliseconds. isAiUnlocked reads the
 * flag back, and once the expiry has passed it wipes the whole store through clear, so later
 * checks fail at the first test.
 */
package com.example.wakayamaportal.ai

import android.content.Context

import androidx.core.content.edit

import com.example.wakayamaportal.R

object AiAccess {
    private const val PREFS_NAME = "wakayama_ai_access"
    private const val KEY_UNLOCKED = "unlocked"
    private const val KEY_CODE_LABEL = "code_label"
    private const val KEY_UNLOCKED_AT = "unlocked_at"
    private const val KEY_VALID_UNTIL = "valid_until"

    fun isSharedBuild(context: Context): Boolean =
        context.resources.getBoolean(R.bool.is_shared_build)

    fun isAiUnlocked(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val unlocked = prefs.getBoolean(KEY_UNLOCKED, false)
        if (!unlocked) return false
        val validUntil = prefs.getLong(KEY_VALID_UNTIL, 0L)
        // A stored validUntil of 0 means no expiry. With validUntil 5000, a clock of 5001 clears
        // the store and returns false, while a clock of 5000 still returns true.
        if (validUntil > 0L && System.currentTimeMillis() > validUntil) {
            clear(context)
            return false
        }
        return true
    }

    fun saveUnlocked(context: Context, codeLabel: String = "", validUntilMillis: Long = 0L) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            putBoolean(KEY_UNLOCKED, true)
            putString(KEY_CODE_LABEL, codeLabel)
            putLong(KEY_UNLOCKED_AT, System.currentTimeMillis())
            putLong(KEY_VALID_UNTIL, validUntilMillis)
        }
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            clear()
        }
    }

    fun lockedMessage(): String =
        "AI機能は承認済みの学籍番号だけ利用できます。「その他」のAI機能・承認から申請してください。"
}
