/*
 * Checks the daily local backup under Robolectric. AppBackupManager.createDailyBackup writes a
 * JSON file into filesDir/backups and refuses a second run straight afterwards. It also keeps only
 * 14 backup files, and it runs again once the stored last-run time is more than a day old. The
 * test seeds fifteen older files and a theme preference. It then reads the newest file back to
 * find that preference inside it.
 */
package com.example.wakayamaportal

import android.content.Context
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The daily local backup: once a day, 14 kept (export and restore are tested through the More tab). */
@RunWith(RobolectricTestRunner::class)
class AppBackupManagerTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val backups get() = File(context.filesDir, "backups")

    /**
     * When value is non-null, writes visual_theme into wakayama_hub_ui with commit, so the value
     * is on disk before the backup reads it. Either way, returns the stored value, or null if none
     * was ever written.
     */
    private fun theme(value: String? = null): String? {
        val prefs = context.getSharedPreferences("wakayama_hub_ui", Context.MODE_PRIVATE)
        if (value != null) prefs.edit().putString("visual_theme", value).commit()
        return prefs.getString("visual_theme", null)
    }

    @Test
    fun dailyBackupRunsOnceADayAndKeepsFourteen() {
        backups.mkdirs()
        // Fifteen files one minute apart, with index 0 the oldest. The new backup makes sixteen,
        // so keeping fourteen must delete exactly old0 and old1.
        val old = (0 until 15).map { index ->
            File(backups, "PelbeNix-backup-local-old$index.json").apply {
                writeText("{}")
                setLastModified(1_000_000_000L + index * 60_000L)
            }
        }
        theme("mikan")

        assertTrue(AppBackupManager.createDailyBackup(context))
        // The second call comes moments after the first, so the once-a-day check makes it return
        // false without writing a file.
        assertFalse(AppBackupManager.createDailyBackup(context))

        val kept = backups.listFiles()!!.toList()
        assertEquals(14, kept.size)
        // The two oldest went; the new one holds the settings.
        assertFalse(old[0].exists() || old[1].exists())
        val newest = kept.maxByOrNull { it.lastModified() }!!
        assertTrue(newest.name, newest.name.startsWith("PelbeNix-backup-local-"))
        val preferences = JSONObject(newest.readText()).getJSONObject("preferences")
        // Preferences are grouped by preference file name, then by key, with the stored value
        // under "value".
        assertEquals("mikan", preferences.getJSONObject("wakayama_hub_ui").getJSONObject("visual_theme").getString("value"))

        // A day later the next one is made.
        context.getSharedPreferences("wakayama_backup_state", Context.MODE_PRIVATE).edit()
            .putLong("last_auto_backup_at", System.currentTimeMillis() - 25L * 60 * 60 * 1000).commit()
        // Setting last_auto_backup_at in wakayama_backup_state to 25 hours ago puts the last run
        // outside the one-day window, so a new backup is made.
        assertTrue(AppBackupManager.createDailyBackup(context))
    }
}
