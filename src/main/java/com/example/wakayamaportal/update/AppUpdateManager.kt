/*
 * Checks a JSON manifest for a newer build of the running app and, when one exists, downloads its
 * APK into the cache, verifies its SHA-256 and opens the system installer. checkForUpdate fetches
 * the manifest through downloadText, validates it in toUpdateInfo and compares versionCode with
 * the installed one. The caller then passes the returned AppUpdateInfo to
 * downloadAndOpenInstaller. Failures surface as IllegalStateException from check or error, and the
 * network calls block, so callers must catch errors and run these methods off the main thread.
 */
package com.example.wakayamaportal.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private const val PersonalPackageName = "com.example.wakayamaportal"
private const val SharedLatestManifestUrl = "https://portal.example/api/android-latest"
private const val PersonalLatestManifestUrl = "https://portal.example/api/android-latest?channel=personal"
private const val ApkMimeType = "application/vnd.android.package-archive"

object AppUpdateManager {
    /**
     * Reads the code as a Long, so on newer platforms versionCodeMajor is included in the
     * comparison.
     */
    fun currentVersionCode(context: Context): Long {
        return PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)
        )
    }

    fun currentVersionLabel(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName
            ?: currentVersionCode(context).toString()
    }

    fun latestManifestUrl(): String {
        return SharedLatestManifestUrl
    }

    fun latestManifestUrl(context: Context): String {
        // Only an exact package-name match gets the personal channel; a package such as
        // com.example.wakayamaportal.debug reads the shared manifest.
        return if (context.packageName == PersonalPackageName) {
            PersonalLatestManifestUrl
        } else {
            SharedLatestManifestUrl
        }
    }

    fun checkForUpdate(context: Context): AppUpdateInfo? {
        val json = JSONObject(downloadText(latestManifestUrl(context)))
        val update = json.toUpdateInfo(expectedPackageName = context.packageName)
        // An equal or lower manifest version yields null, e.g. manifest 41 against installed 41.
        return update.takeIf { it.versionCode > currentVersionCode(context) }
    }

    fun downloadAndOpenInstaller(context: Context, info: AppUpdateInfo): String {
        // On API 26 and later, installing needs the unknown-sources grant, so without it the
        // method opens this package's settings page and returns a message instead of downloading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(settingsIntent)
            return "インストール許可をONにしてから、もう一度更新してください。"
        }

        val apkFile = File(context.cacheDir, "updates/PelbeNix-v${info.versionName}.apk")
        // Creates the updates folder, because outputStream would throw if it were missing.
        apkFile.parentFile?.mkdirs()
        downloadFile(info.apkUrl, apkFile)
        // The comparison ignores case because sha256 returns lowercase while the manifest may use
        // uppercase; on a mismatch, the lazy message block deletes the file before check throws.
        check(sha256(apkFile).equals(info.sha256, ignoreCase = true)) {
            apkFile.delete()
            "APKの検証に失敗しました。更新ファイルが壊れている可能性があります。"
        }

        // The authority must match a FileProvider declared as the package name plus .fileprovider
        // whose paths cover the cache updates folder, or getUriForFile throws
        // IllegalArgumentException.
        val apkUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, ApkMimeType)
            // The read grant lets the installer open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK is required when context is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(installIntent)
        return "インストール画面を開きました。"
    }

    private fun JSONObject.toUpdateInfo(expectedPackageName: String): AppUpdateInfo {
        // A missing or unparseable versionCode becomes 0, which the check below rejects.
        val code = optLong("versionCode", 0L)
        val name = optString("versionName").trim().ifBlank { optString("version").trim() }
        val url = optString("apkUrl").trim().ifBlank { optString("downloadUrl").trim() }
        val sha256 = optString("sha256").trim()
        check(code > 0L) { "更新情報のversionCodeが不正です。" }
        check(name.isNotBlank()) { "更新情報のversionNameが空です。" }
        // Only accept HTTPS downloads from the known hosts at the exact release path.
        val expectedPath = "/android/releases/$name/PelbeNix-Android-$name.apk"
        // For name 1.2.0, the path must be exactly /android/releases/1.2.0/ followed by the file
        // name ending -Android-1.2.0.apk. runCatching turns a parse failure into null, so the
        // check fails instead of crashing.
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        check(
            uri?.scheme == "https" &&
                uri.host in setOf("download.portal.example", "download.mirror.example") &&
                uri.encodedQuery == null &&
                uri.fragment == null &&
                uri.path == expectedPath
        ) { "更新APKのURLが不正です。" }
        // packageName may be absent, but when it is present it must equal the expected package name.
        optString("packageName").trim().takeIf { it.isNotBlank() }?.let { updatePackageName ->
            check(updatePackageName == expectedPackageName) {
                "更新APKのパッケージが一致しません。"
            }
        }
        // Demands exactly 64 hex digits, the length of a SHA-256 digest, so only a full digest can
        // match later.
        check(sha256.matches(Regex("^[0-9a-fA-F]{64}$"))) {
            "更新APKのSHA-256が不正です。"
        }
        // Optional fields fall back to defaults. Unlike the other fields, title and summary are
        // not trimmed.
        return AppUpdateInfo(
            versionCode = code,
            versionName = name,
            required = optBoolean("required", false),
            apkUrl = url,
            sha256 = sha256,
            title = optString("title").ifBlank { "v$name に更新できます" },
            summary = optString("summary").ifBlank { "新しいバージョンがあります。" },
            notes = optJSONArray("notes").toStringList()
        )
    }

    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                // Blank and whitespace-only entries are dropped.
                optString(index).trim().takeIf { it.isNotBlank() }?.let(::add)
            }
        }
    }

    private fun downloadText(url: String): String {
        return (URL(url).openConnection() as HttpURLConnection).use { connection ->
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.requestMethod = "GET"
            // Reading responseCode sends the request, and any non-2xx status becomes an
            // IllegalStateException carrying the code.
            val status = connection.responseCode
            if (status !in 200..299) {
                error("更新情報を取得できませんでした。HTTP $status")
            }
            // Kotlin's bufferedReader decodes the whole body as UTF-8.
            connection.inputStream.bufferedReader().use { it.readText() }
        }
    }

    private fun downloadFile(url: String, output: File) {
        (URL(url).openConnection() as HttpURLConnection).use { connection ->
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 20_000
            // The read timeout is longer than for the manifest because the APK body is large; it
            // limits each read, not the whole transfer.
            connection.readTimeout = 120_000
            connection.requestMethod = "GET"
            val status = connection.responseCode
            if (status !in 200..299) {
                error("更新APKを取得できませんでした。HTTP $status")
            }
            connection.inputStream.use { input ->
                output.outputStream().use { fileOutput ->
                    input.copyTo(fileOutput)
                }
            }
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            // Hashes in chunks so the APK is never held whole in memory; read returns -1 at end of
            // stream.
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Masks each signed byte to 0..255 and prints two lowercase hex digits, e.g. byte -1
        // becomes ff.
        return digest.digest().joinToString("") { byte ->
            "%02x".format(Locale.US, byte.toInt() and 0xff)
        }
    }

    /**
     * HttpURLConnection is not Closeable, so this wrapper gives use-like scoping: disconnect runs
     * even when block throws, and the block's result is returned.
     */
    private inline fun <T> HttpURLConnection.use(block: (HttpURLConnection) -> T): T {
        return try {
            block(this)
        } finally {
            disconnect()
        }
    }
}
