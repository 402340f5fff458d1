/*
 * Checks AiAccess's unlock deadline and AiThinkingSettings' clamp to the plan, reading and writing
 * their SharedPreferences files directly.
 */
package com.example.wakayamaportal.ai

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AiAccessTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences("wakayama_ai_access", Context.MODE_PRIVATE)

    /** The granted state, written by the test itself: the approval server always refuses. */
    private fun grant(validUntil: Long) {
        prefs.edit().putBoolean("unlocked", true).putString("code_label", "test").putLong("valid_until", validUntil).commit()
    }

    @Test
    fun grantHoldsUntilItsDeadlineThenIsWiped() {
        // With nothing stored, AI is locked.
        assertFalse(AiAccess.isAiUnlocked(context))

        grant(System.currentTimeMillis() + 60_000)
        assertTrue(AiAccess.isAiUnlocked(context))
        // A deadline of 0 still counts as unlocked.
        grant(0L)
        assertTrue(AiAccess.isAiUnlocked(context))

        // A deadline already past locks AI and wipes the whole file, so the next check also finds
        // nothing.
        grant(System.currentTimeMillis() - 1)
        assertFalse(AiAccess.isAiUnlocked(context))
        assertEquals(emptyMap<String, Any?>(), prefs.all)
        assertFalse(AiAccess.isAiUnlocked(context))
    }

    @Test
    fun thinkingLevelIsClampedToThePlan() {
        // With nothing saved, a free plan gets LOW and premium gets MEDIUM.
        assertEquals(AiThinkingLevel.LOW, AiThinkingSettings.load(context, isPremium = false))
        assertEquals(AiThinkingLevel.MEDIUM, AiThinkingSettings.load(context, isPremium = true))

        AiThinkingSettings.save(context, AiThinkingLevel.XHIGH)
        // A saved XHIGH is capped at HIGH for a free plan; premium and the raw read keep XHIGH.
        assertEquals(AiThinkingLevel.HIGH, AiThinkingSettings.load(context, isPremium = false))
        assertEquals(AiThinkingLevel.XHIGH, AiThinkingSettings.load(context, isPremium = true))
        assertEquals(AiThinkingLevel.XHIGH, AiThinkingSettings.loadRawOrDefault(context))

        // The stored name is trimmed before it is matched.
        context.getSharedPreferences("pelbenix_ai_thinking", Context.MODE_PRIVATE).edit().putString("thinking_level", "HIGH ").commit()
        assertEquals(AiThinkingLevel.HIGH, AiThinkingSettings.load(context, isPremium = false))
        // An unknown name falls back to LOW even for premium.
        context.getSharedPreferences("pelbenix_ai_thinking", Context.MODE_PRIVATE).edit().putString("thinking_level", "max").commit()
        assertEquals(AiThinkingLevel.LOW, AiThinkingSettings.load(context, isPremium = true))
    }
}
