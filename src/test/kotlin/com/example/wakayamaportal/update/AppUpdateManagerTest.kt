package com.example.wakayamaportal.update

import android.content.Intent
import android.provider.Settings
import com.example.wakayamaportal.testing.StandIns
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The update check, download, SHA-256 check and installer hand-off (update stand-in). */
@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StandIns.start()

    @Test
    fun newerReleaseIsVerifiedBeforeTheInstallerOpens() {
        // A null result means no update was offered, and error() fails the test.
        val info = AppUpdateManager.checkForUpdate(app) ?: error("no update offered")
        assertTrue(info.versionCode > AppUpdateManager.currentVersionCode(app))
        assertTrue(info.apkUrl.startsWith("https://download.portal.example/android/releases/${info.versionName}/"))

        // Without the install permission only its settings page opens.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        AppUpdateManager.downloadAndOpenInstaller(app, info)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // This is where the download should land, named from versionName under the updates cache
        // folder.
        val apk = File(app.cacheDir, "updates/PelbeNix-v${info.versionName}.apk")
        assertThrows(IllegalStateException::class.java) {
            // The checksum is replaced, so the SHA-256 check must reject the file before any
            // install.
            AppUpdateManager.downloadAndOpenInstaller(app, info.copy(sha256 = "0".repeat(64)))
        }
        assertFalse(apk.exists())
        // The settings intent was already taken at the earlier check, so null here means the
        // failed download started nothing.
        assertEquals(null, shadowOf(app).nextStartedActivity)

        assertEquals("インストール画面を開きました。", AppUpdateManager.downloadAndOpenInstaller(app, info))
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is passed as a content URI from the app's FileProvider, not as a file path.
        assertEquals("content://com.example.wakayamaportal.fileprovider/updates/${apk.name}", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
