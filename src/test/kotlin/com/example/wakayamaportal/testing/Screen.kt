package com.example.wakayamaportal.testing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * Reads and drives what the app shows, as a person would: Compose screens through their semantics
 * trees (every window, dialogs and sheets included), classic views through their text. No ui-test
 * library is served here. Call [Screen.install] before the activity is created.
 */
object Screen {
    private val roots = mutableListOf<ViewRootForTest>()

    fun install() {
        roots.clear()
        ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
    }

    /**
     * Lets the main looper run a few frames (20 ms each), so compositions, effects and animations
     * settle. Tasks run one at a time up to the end time: an open popup polls its position every
     * frame and an indeterminate progress bar animates for ever, so the queue never runs dry and
     * idleFor would never return. Robolectric does not always draw a window, and a Compose view
     * lays out what changed while it draws, so pending layouts are done here.
     */
    fun idle(frames: Int = 10) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + frames * 20L
        while (SystemClock.uptimeMillis() <= end) {
            liveRoots().filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
            // A task posted at the front of the queue has the time 0: it is due now.
            val next = looper.nextScheduledTaskTime.toMillis()
            if (looper.isIdle && (next == 0L || next > end)) break
            looper.runOneTask()
        }
        if (SystemClock.uptimeMillis() < end) ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()))
    }

    private fun liveRoots() = roots.filter { it.view.isAttachedToWindow }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun nodes(): List<SemanticsNode> = liveRoots().flatMap { it.semanticsOwner.rootSemanticsNode.all() }

    private fun SemanticsNode.label(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        config.getOrNull(SemanticsProperties.EditableText)?.text,
    ).joinToString(" ").trim()

    /** The text of every Compose node and every visible TextView, one line each. */
    fun text(activity: Activity): String {
        val compose = nodes().map { it.label() }.filter { it.isNotBlank() }
        val views = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) views += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return (compose + views).distinct().joinToString("\n")
    }

    /** Clicks the clickable element that shows [label] (or has it as its description). */
    fun tap(label: String) {
        val node = nodes().firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && it.label() == label }
            ?: nodes().firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && label in it.label() }
            ?: error("nothing to tap shows \"$label\"")
        node.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    /** Types [value] into the text field labelled [field], or the first one when it is null. */
    fun type(value: String, field: String? = null) {
        val editable = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val node = (if (field == null) editable.firstOrNull() else editable.firstOrNull { field in it.label() })
            ?: error("no text field${field?.let { " \"$it\"" }.orEmpty()}")
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }

    /** Draws the activity's window and the windows above it (dialogs, sheets) into a PNG. */
    fun screenshot(activity: Activity, file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        decor.draw(canvas)
        liveRoots().map { it.view.rootView }.distinct().filter { it !== decor }.forEach { window ->
            // A dialog's window is laid out on its own: dim what is behind and centre it.
            canvas.drawColor(0x66000000)
            canvas.save()
            canvas.translate((bitmap.width - window.width) / 2f, (bitmap.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
