/*
 * Persists the profile in a private SharedPreferences file and checks student ID and PIN input.
 * Saving normalizes the ID first, so the backup key hash derives from the same ID that is stored.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.core.content.edit
import com.example.wakayamaportal.AppBackupManager
import java.util.Locale
import kotlin.text.Regex

// ─── User Profile Settings ──────────────────────────

private const val UserProfilePrefsName = "wakayama_user_profile"
private const val KeyStudentId = "student_id"
private const val KeyNickname = "nickname"
private const val KeyBackupKeyHash = "backup_key_hash"

fun loadUserProfile(context: Context): UserProfile {
    val prefs = context.getSharedPreferences(UserProfilePrefsName, Context.MODE_PRIVATE)
    // Missing keys load as empty strings, so cloudBackupReady stays false until a hash is saved.
    return UserProfile(
        studentId = prefs.getString(KeyStudentId, null).orEmpty(),
        nickname = prefs.getString(KeyNickname, null).orEmpty(),
        backupKeyHash = prefs.getString(KeyBackupKeyHash, null).orEmpty()
    )
}

fun saveUserProfile(
    context: Context,
    studentId: String,
    nickname: String,
    backupPin: String = ""
) {
    val normalizedStudentId = normalizeStudentIdInput(studentId)
    val newBackupKeyHash = AppBackupManager.createCloudBackupKeyHash(normalizedStudentId, backupPin)
    context.getSharedPreferences(UserProfilePrefsName, Context.MODE_PRIVATE)
        .edit {
            putString(KeyStudentId, normalizedStudentId)
            putString(KeyNickname, nickname.trim())
            // A blank hash keeps any previously stored hash instead of clearing it.
            if (newBackupKeyHash.isNotBlank()) {
                putString(KeyBackupKeyHash, newBackupKeyHash)
            }
        }
}

/**
 * Keeps only ASCII letters and digits, uppercases, then cuts to 8 characters: "a12-3456 78" gives
 * "A1234567".
 */
fun normalizeStudentIdInput(value: String): String =
    value.filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' }
        .uppercase(Locale.US)
        .take(8)

/**
 * Trims before matching: one uppercase letter, then seven digits.
 */
fun isValidStudentId(value: String): Boolean =
    Regex("^[A-Z][0-9]{7}$").matches(value.trim())

fun isValidBackupPin(value: String): Boolean =
    Regex("^[0-9]{4}$").matches(value.trim())
