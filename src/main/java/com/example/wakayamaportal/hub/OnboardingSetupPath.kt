/*
 * Stored strings map back to entries; null or unmatched values fall back to NEW.
 */
package com.example.wakayamaportal.hub

enum class OnboardingSetupPath(val storageValue: String) {
    NEW("new"),
    RESTORE("restore");

    companion object {
        fun fromStorage(raw: String?): OnboardingSetupPath =
            entries.firstOrNull { it.storageValue == raw } ?: NEW
    }
}
