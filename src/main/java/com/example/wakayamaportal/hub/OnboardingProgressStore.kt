/*
 * Persists onboarding guide progress in a private SharedPreferences file, one key per field. load
 * and save both normalize, so the step is clamped on read and on write, while resetStep rewinds
 * only the step.
 */
package com.example.wakayamaportal.hub

import android.content.Context

internal object OnboardingProgressStore {
    private const val PREFS_NAME = "wakayama_shared_onboarding"
    private const val KEY_CURRENT_STEP = "current_step"
    private const val KEY_SETUP_PATH = "setup_path"
    private const val KEY_MOODLE_OPENED = "moodle_opened"
    private const val KEY_CAMPUS_OPENED = "campus_opened"

    fun load(context: Context): OnboardingGuideProgress {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Missing keys fall back to step 0, the path fromStorage gives for null, and false for
        // both flags.
        return OnboardingGuideProgress(
            step = prefs.getInt(KEY_CURRENT_STEP, 0),
            path = OnboardingSetupPath.fromStorage(prefs.getString(KEY_SETUP_PATH, null)),
            moodleOpened = prefs.getBoolean(KEY_MOODLE_OPENED, false),
            campusOpened = prefs.getBoolean(KEY_CAMPUS_OPENED, false)
        ).normalized()
    }

    fun save(context: Context, progress: OnboardingGuideProgress) {
        val normalized = progress.normalized()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        prefs.edit().apply {
            putInt(KEY_CURRENT_STEP, normalized.step)
            putString(KEY_SETUP_PATH, normalized.path.storageValue)
            putBoolean(KEY_MOODLE_OPENED, normalized.moodleOpened)
            putBoolean(KEY_CAMPUS_OPENED, normalized.campusOpened)
            // apply writes asynchronously, so save returns before the values reach disk.
            apply()
        }
    }

    fun resetStep(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        prefs.edit().apply {
            // The stored path and opened flags are left as they are; only the step goes back to 0.
            putInt(KEY_CURRENT_STEP, 0)
            apply()
        }
    }
}
