/*
 * Converts a picked image into a size-limited JPEG draft in the cache, moves it into a no-backup
 * directory when a theme config is committed, and loads it for Compose. stageThemeBackgroundImage
 * returns a random file name, and later calls pass that name to resolve, discard or commit the
 * file. resolveThemeBackgroundImage looks in the saved directory first, then the draft directory.
 * commitThemeBackground runs under one shared lock: it copies the draft into place, calls the
 * caller's commit, then removes the draft and the previously saved image.
 */
package com.example.wakayamaportal.ui.theme

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cap on bytes copied from the source stream (20 MiB = 20,971,520).
 */
private const val MaxSourceBytes = 20L * 1024 * 1024
private const val MaxSourcePixels = 50_000_000L
/**
 * Longest edge, in pixels, of the stored JPEG.
 */
private const val MaxImageEdge = 2_048
/**
 * Serializes commits so two callers never move or delete saved images at the same time.
 */
private val imageCommitLock = Any()
private fun draftDirectory(context: Context) = File(context.cacheDir, "theme-background-drafts")
private fun savedDirectory(context: Context) = File(context.noBackupFilesDir, "theme-backgrounds")

/**
 * Only content URIs are opened, and a null stream becomes a user-facing error.
 */
fun stageThemeBackgroundImage(context: Context, uri: Uri): String {
    if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
        throw ThemeBackgroundImageException("この画像は開けません。別の画像を選んでください。")
    }
    return stageThemeBackgroundImage(context) {
        context.contentResolver.openInputStream(uri) ?: throw ThemeBackgroundImageException("画像を開けませんでした。")
    }
}

@Throws(ThemeBackgroundImageException::class, IOException::class)
fun stageThemeBackgroundImage(context: Context, open: () -> InputStream): String {
    // This runs before the try, so a directory failure escapes as IllegalStateException, not the
    // wrapped error.
    val directory = draftDirectory(context).also { check(it.mkdirs() || it.isDirectory) }
    val name = "background-${UUID.randomUUID()}.jpg"
    val source = File(directory, "${UUID.randomUUID()}.input")
    val output = File(directory, name)
    // Collects every bitmap for recycling in finally; distinct() is needed because the same object
    // can be added twice, as scaled is oriented when no downscale happens.
    val bitmaps = mutableListOf<Bitmap>()
    try {
        open().use { input ->
            source.outputStream().use { stream ->
                var copiedBytes = 0L
                val buffer = ByteArray(32768)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The byte count is checked before writing, so the copied file never exceeds
                    // MaxSourceBytes.
                    if (read == 0) continue
                    copiedBytes += read
                    if (copiedBytes > MaxSourceBytes) {
                        throw ThemeBackgroundImageException("20MB以下の画像を選んでください。")
                    }
                    stream.write(buffer, 0, read)
                }
            }
        }
        // A bounds-only decode reads the dimensions without allocating pixels; if the format is
        // not recognized, the sizes stay non-positive and the image is rejected.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        if (width <= 0 || height <= 0) {
            throw ThemeBackgroundImageException("画像を読み込めません。JPEG・PNGなどの画像を選んでください。")
        }
        // For example, 8000×7000 = 56,000,000 pixels is refused, and so is a 20001×10 strip, by
        // the edge test.
        if (
            width.toLong() * height > MaxSourcePixels ||
            maxOf(width, height) > 20_000
        ) {
            throw ThemeBackgroundImageException("画像が大きすぎます。小さくした画像を選んでください。")
        }
        // Power-of-two sampling: for a 6000 px edge, 6000/1 and 6000/2 exceed 2048, but 6000/4 =
        // 1500 does not, so sampleSize is 4.
        var sampleSize = 1
        while (maxOf(width, height) / sampleSize > MaxImageEdge) sampleSize *= 2
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = BitmapFactory.decodeFile(source.path, decodeOptions)
            ?: throw ThemeBackgroundImageException("画像を読み込めませんでした。")
        bitmaps += decoded
        // An unreadable EXIF block is treated as normal orientation.
        val orientation = runCatching {
            ExifInterface(source.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        // Maps EXIF orientations 2–8 to flips and rotations; any other value leaves the identity
        // matrix.
        val matrix = Matrix().apply {
            when (orientation) {
                2 -> setScale(-1f, 1f)
                3 -> setRotate(180f)
                4 -> setScale(1f, -1f)
                5 -> {
                    setRotate(90f)
                    postScale(-1f, 1f)
                }
                6 -> setRotate(90f)
                7 -> {
                    setRotate(-90f)
                    postScale(-1f, 1f)
                }
                8 -> setRotate(-90f)
            }
        }
        val oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        bitmaps += oriented
        // Catches what integer-division sampling leaves over; a 4097 px edge gives 4097/2 = 2048,
        // yet the decoded edge can be 2049, so ratio 2048/2049 shrinks it.
        val ratio = minOf(
            1f,
            MaxImageEdge.toFloat() / maxOf(oriented.width, oriented.height)
        )
        val scaled = if (ratio < 1f) {
            Bitmap.createScaledBitmap(
                oriented,
                (oriented.width * ratio).toInt().coerceAtLeast(1),
                (oriented.height * ratio).toInt().coerceAtLeast(1),
                true
            )
        } else {
            oriented
        }
        bitmaps += scaled
        // Transparent pixels would otherwise have no defined color in the JPEG output.
        val flattened = Bitmap.createBitmap(scaled.width, scaled.height, Bitmap.Config.ARGB_8888)
        bitmaps += flattened
        // JPEG has no alpha channel, so transparent areas are drawn over white
        Canvas(flattened).apply {
            drawColor(android.graphics.Color.WHITE)
            drawBitmap(
                scaled,
                0f,
                0f,
                null
            )
        }
        output.outputStream().use {
            // A failed compress throws inside the try and becomes the generic load error.
            check(flattened.compress(Bitmap.CompressFormat.JPEG, 88, it))
        }
        // The 8 MiB ceiling matches the size range resolveThemeBackgroundImage accepts.
        if (output.length() <= 0 || output.length() > 8L * 1024 * 1024) {
            throw ThemeBackgroundImageException("画像を保存できませんでした。別の画像を選んでください。")
        }
        return name
    } catch (error: Exception) {
        output.delete()
        if (error is ThemeBackgroundImageException) throw error
        throw ThemeBackgroundImageException("画像を読み込めませんでした。別の画像を選んでください。")
    } finally {
        // The raw input copy is always deleted, whether staging succeeds or fails.
        source.delete()
        bitmaps.distinct().forEach { it.recycle() }
    }
}

/**
 * A saved file wins over a draft of the same name, and empty or oversized files count as missing.
 */
fun resolveThemeBackgroundImage(context: Context, name: String?): File? {
    val normalized = normalizeThemeBackgroundName(name) ?: return null
    return listOf(File(savedDirectory(context), normalized), File(draftDirectory(context), normalized))
        .firstOrNull {
            it.isFile && it.length() in (1L..(8L * 1024 * 1024))
        }
}

fun discardThemeBackgroundDraft(context: Context, name: String?) {
    normalizeThemeBackgroundName(name)?.let { File(draftDirectory(context), it).delete() }
}

/**
 * Returns false for an invalid config, a missing draft, a rejected commit, or any Exception. If
 * the target already exists, it is neither copied nor deleted on failure, because copied stays
 * null.
 */
fun commitThemeBackground(
    context: Context,
    config: CustomThemeConfig,
    commit: (CustomThemeConfig) -> Boolean
): Boolean = synchronized(imageCommitLock) {
    val normalized = normalizeCustomThemeConfig(config) ?: return false
    val previous = loadCustomThemeConfig(context).backgroundImage
    val imageName = normalized.backgroundImage
    var copied: File? = null
    var pending: File? = null
    try {
        if (imageName != null) {
            val draft = resolveThemeBackgroundImage(context, imageName) ?: return false
            val directory = savedDirectory(context).also { check(it.mkdirs() || it.isDirectory) }
            val target = File(directory, imageName)
            if (!target.exists()) {
                // The copy goes to a dot-prefixed temporary file first, and the rename makes the
                // target appear only once it is complete.
                pending = File(directory, ".${UUID.randomUUID()}.pending")
                draft.copyTo(pending, overwrite = false)
                check(pending.renameTo(target))
                copied = target
            }
        }
        // If the callback rejects the config, only a file copied in this call is removed.
        if (!commit(normalized)) {
            copied?.delete()
            pending?.delete()
            return false
        }
        // Cleanup failures after a successful commit are ignored, so the result stays true.
        runCatching { discardThemeBackgroundDraft(context, imageName) }
        if (previous != null && previous != imageName) {
            normalizeThemeBackgroundName(previous)?.let { runCatching { File(savedDirectory(context), it).delete() } }
        }
        pending?.delete()
        return true
    } catch (error: Exception) {
        copied?.delete()
        pending?.delete()
        return false
    } catch (error: Throwable) {
        pending?.delete()
        throw error
    }
}

/**
 * State is keyed on context and name. It resets to null so the previous image is not shown while
 * the new one decodes on IO, and decode failures yield null.
 */
@Composable
fun rememberThemeBackgroundImage(name: String?): ImageBitmap? {
    val context = LocalContext.current.applicationContext
    return produceState<ImageBitmap?>(null, context, name) {
        value = null
        value = withContext(Dispatchers.IO) {
            resolveThemeBackgroundImage(context, name)?.let { file ->
                runCatching { BitmapFactory.decodeFile(file.path)?.asImageBitmap() }.getOrNull()
            }
        }
    }.value
}
