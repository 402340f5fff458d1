package com.example.wakayamaportal.testing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.EditText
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
 * trees, classic views through their text, in the top activity's window and the windows above it
 * (dialogs, sheets, popups), topmost first. No ui-test library is served here. Call
 * [Screen.install] before the activity is created.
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

    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /** The windows from [activity]'s up (from the top activity's when it is null), topmost first. */
    private fun windows(activity: Activity? = null): List<View> {
        val all = WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow }
        val bottom = if (activity != null) all.indexOf(activity.window.decorView)
        else all.indexOfLast { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION }
        return all.drop(bottom.coerceAtLeast(0)).reversed()
    }

    private fun nodes(window: View): List<SemanticsNode> =
        liveRoots().filter { it.view.rootView === window }.flatMap { it.semanticsOwner.rootSemanticsNode.all() }

    private fun SemanticsNode.label(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        config.getOrNull(SemanticsProperties.EditableText)?.text,
    ).joinToString(" ").trim()

    private fun View.label(): String = listOfNotNull((this as? TextView)?.text, contentDescription).joinToString(" ").trim()

    /** The text of every Compose node and every visible TextView of [activity] and the windows above it, one line each. */
    fun text(activity: Activity): String = windows(activity).reversed().flatMap { window ->
        nodes(window).map { it.label() } + window.all().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
    }.filter { it.isNotBlank() }.distinct().joinToString("\n")

    /**
     * Clicks the enabled clickable element that shows [label] (or has it as its description), in the
     * topmost window that has one: a Compose node, else a visible classic View or a list's row.
     */
    fun tap(label: String) {
        for (window in windows()) {
            val nodes = nodes(window).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && SemanticsProperties.Disabled !in it.config }
            val node = nodes.firstOrNull { it.label() == label } ?: nodes.firstOrNull { label in it.label() }
            if (node != null) return node.config[SemanticsActions.OnClick].action?.invoke().let { idle() }
            val views = window.all().filter { it.isShown && it.isEnabled && (it.isClickable || it.listRow() != null) }
            val view = views.firstOrNull { it.label() == label } ?: views.firstOrNull { label in it.label() }
            view?.takeUnless { it.isClickable }?.listRow()?.let { (row, list) ->
                val position = list.getPositionForView(row)
                return list.performItemClick(row, position, list.getItemIdAtPosition(position)).let { idle() }
            }
            if (view != null) return view.performClick().let { idle() }
        }
        error("nothing to tap shows \"$label\"")
    }

    /** The row of a list (AdapterView) that this view is or sits in, with the list: a tap on it is the list's item click. */
    private fun View.listRow(): Pair<View, AdapterView<*>>? =
        generateSequence(this) { it.parent as? View }.zipWithNext().firstOrNull { it.second is AdapterView<*> }?.let { (row, list) -> row to list as AdapterView<*> }

    /** Types [value] into the text field labelled [field] (a Compose field, else an EditText's hint), or the first one when it is null. */
    fun type(value: String, field: String? = null) {
        for (window in windows()) {
            val editable = nodes(window).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
            val node = if (field == null) editable.firstOrNull() else editable.firstOrNull { field in it.label() }
            if (node != null) return node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value)).let { idle() }
            val edits = window.all().filter { it is EditText && it.isShown }.map { it as EditText }
            val edit = if (field == null) edits.firstOrNull() else edits.firstOrNull { field in "${it.hint} ${it.label()}" }
            if (edit != null) return edit.setText(value).let { idle() }
        }
        error("no text field${field?.let { " \"$it\"" }.orEmpty()}")
    }

    /** Presses back on the topmost dialog, sheet or popup above the top activity; false when there is none. */
    fun backOnTopWindow(): Boolean {
        val top = windows().takeIf { it.size > 1 }?.first() ?: return false
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        // A sheet slides away before its window goes.
        idle(30)
        return true
    }

    /**
     * Idles until [done] holds (by default: until [what] shows on [activity]'s screen), letting
     * background work finish; fails after [tries] rounds of about 10 ms, showing the screen.
     */
    fun waitFor(activity: Activity, what: String, tries: Int = 2000, done: () -> Boolean = { what in text(activity) }) {
        repeat(tries) {
            if (done()) return
            Thread.sleep(10)
            idle(1)
        }
        error("timed out waiting for $what:\n${text(activity)}")
    }

    /** Scrolls the topmost window's largest scrollable container down until [text] is on the screen. */
    fun scrollTo(text: String) {
        repeat(50) {
            if (windows().any { w -> nodes(w).any { text in it.label() && it.size.height > 0 && it.boundsInWindow.height >= it.size.height } }) return
            val list = windows().map { w -> nodes(w).filter { n -> n.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.let { it.value() < it.maxValue() } == true } }
                .firstOrNull { it.isNotEmpty() }?.maxByOrNull { it.size.height } ?: error("nothing scrolls to \"$text\"")
            list.config[SemanticsActions.ScrollBy].action?.invoke(0f, list.size.height * 0.6f)
            idle()
        }
        error("\"$text\" did not show")
    }

    /** How far the topmost window's largest vertically scrolling container (the one [scrollTo] moves) is scrolled. */
    fun scrollOffset(): Float = windows().map { w -> nodes(w).filter { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null } }
        .first { it.isNotEmpty() }.maxBy { it.size.height }.config[SemanticsProperties.VerticalScrollAxisRange].value()

    /** Draws the activity's window and the windows above it (dialogs, sheets) into a PNG. */
    fun screenshot(activity: Activity, file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        decor.draw(canvas)
        windows(activity).reversed().filter { it !== decor }.forEach { window ->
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
