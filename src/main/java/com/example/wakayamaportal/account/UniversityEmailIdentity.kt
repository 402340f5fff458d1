/*
 * Recognizes university addresses and derives student IDs from them. An address counts as a
 * university address exactly when an ID can be derived.
 */
package com.example.wakayamaportal.account

import java.util.Locale
import kotlin.text.Regex

object UniversityEmailIdentity {
    const val Domain = "wakayama-u.ac.jp"
    private val StudentIdPattern = Regex("^[A-Z][0-9]{7}$")

    fun normalizeEmail(value: String): String = value.trim().lowercase(Locale.US)

    fun studentIdFromEmail(value: String): String? {
        val normalized = normalizeEmail(value)
        val parts = normalized.split('@')
        // More than one @, or any other domain including a subdomain, gives null.
        if (parts.size != 2 || parts[1] != Domain) return null
        // For example, " A1234567@Wakayama-U.ac.jp " normalizes to "a1234567@wakayama-u.ac.jp" and
        // yields "A1234567".
        return parts[0].uppercase(Locale.US).takeIf { StudentIdPattern.matches(it) }
    }

    fun isUniversityEmail(value: String): Boolean = studentIdFromEmail(value) != null
}
