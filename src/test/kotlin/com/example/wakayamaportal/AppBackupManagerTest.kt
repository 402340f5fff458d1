package com.example.wakayamaportal

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.example.wakayamaportal.study.StudyNoteStore
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Local backups: the daily one (once a day, 14 kept), export to Downloads, restore from a file and from the latest. */
@RunWith(RobolectricTestRunner::class)
class AppBackupManagerTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val backups get() = File(context.filesDir, "backups")

    private fun theme(value: String? = null): String? {
        val prefs = context.getSharedPreferences("wakayama_hub_ui", Context.MODE_PRIVATE)
        if (value != null) prefs.edit().putString("visual_theme", value).commit()
        return prefs.getString("visual_theme", null)
    }

    @Test
    fun dailyBackupRunsOnceADayAndKeepsFourteen() {
        backups.mkdirs()
        val old = (0 until 15).map { index ->
            File(backups, "PelbeNix-backup-local-old$index.json").apply {
                writeText("{}")
                setLastModified(1_000_000_000L + index * 60_000L)
            }
        }
        theme("mikan")

        assertTrue(AppBackupManager.createDailyBackup(context))
        assertFalse(AppBackupManager.createDailyBackup(context))

        val kept = backups.listFiles()!!.toList()
        assertEquals(14, kept.size)
        // The two oldest went; the new one holds the settings.
        assertFalse(old[0].exists() || old[1].exists())
        val newest = kept.maxByOrNull { it.lastModified() }!!
        assertTrue(newest.name, newest.name.startsWith("PelbeNix-backup-local-"))
        val preferences = JSONObject(newest.readText()).getJSONObject("preferences")
        assertEquals("mikan", preferences.getJSONObject("wakayama_hub_ui").getJSONObject("visual_theme").getString("value"))

        // A day later the next one is made.
        context.getSharedPreferences("wakayama_backup_state", Context.MODE_PRIVATE).edit()
            .putLong("last_auto_backup_at", System.currentTimeMillis() - 25L * 60 * 60 * 1000).commit()
        assertTrue(AppBackupManager.createDailyBackup(context))
    }

    @Test
    fun exportsToDownloadsAndRestoresFromAFileAndFromTheLatest() {
        theme("sakura")
        val note = StudyNoteStore(context).saveFromAi(
            JSONObject().put("title", "需要と供給").put("short_summary", "価格は需要と供給で決まる。"),
            "需要と供給", "https://moodle.example/view.php?id=7", "経済学入門"
        )

        // The Downloads entry MediaStore gives the first insert.
        val download = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), download)

        val name = AppBackupManager.exportBackupToDownloads(context)
        val insert = shadowOf(context.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals(name, insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals(Environment.DIRECTORY_DOWNLOADS, insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        val exported = download.toString(Charsets.UTF_8.name())
        assertEquals(File(backups, name).readText(), exported)

        // Restore from the file the user picks.
        theme("slate")
        StudyNoteStore(context).deleteNote(note.id)
        val picked = Uri.parse("content://com.android.providers.downloads.documents/document/42")
        shadowOf(context.contentResolver).registerInputStream(picked, exported.byteInputStream())
        AppBackupManager.restoreBackupFromUri(context, picked)
        assertEquals("sakura", theme())
        assertNotNull(StudyNoteStore(context).loadNote(note.id))

        // Restore from the latest backup on the phone.
        theme("slate")
        AppBackupManager.restoreLatestBackup(context)
        assertEquals("sakura", theme())
        assertTrue(AppBackupManager.latestBackupLabel(context).endsWith(".json"))
    }
}
