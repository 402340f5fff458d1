package com.example.wakayamaportal.testing

import android.content.Context

/**
 * Writes the granted AI state and the AI identity of a signed-out user. The approval server always
 * refuses, so test code alone grants AI, for the jobs that begin behind the gate.
 */
fun grantAi(context: Context) {
    context.getSharedPreferences("wakayama_ai_access", Context.MODE_PRIVATE).edit().putBoolean("unlocked", true).commit()
    context.getSharedPreferences("wakayama_user_profile", Context.MODE_PRIVATE).edit()
        .putString("student_id", "A1234567").putString("backup_key_hash", "ab".repeat(32)).commit()
}
