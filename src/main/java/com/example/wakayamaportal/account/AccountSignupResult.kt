/*
 * Signup outcome: either a ready session, or the email that still needs confirmation.
 */
package com.example.wakayamaportal.account

sealed interface AccountSignupResult {
    data class SignedIn(
        val session: PelbeNixAccountSession
    ) : AccountSignupResult

    data class ConfirmationRequired(
        val email: String
    ) : AccountSignupResult
}
