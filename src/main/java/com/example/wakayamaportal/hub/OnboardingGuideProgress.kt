/*
 * Snapshot of onboarding guide state whose defaults describe a fresh start; normalized clamps only
 * the step, via clampOnboardingStep.
 */
package com.example.wakayamaportal.hub

data class OnboardingGuideProgress(
    val step: Int = 0,
    val path: OnboardingSetupPath = OnboardingSetupPath.NEW,
    val moodleOpened: Boolean = false,
    val campusOpened: Boolean = false
) {
    fun normalized(): OnboardingGuideProgress = copy(step = clampOnboardingStep(step))
}
