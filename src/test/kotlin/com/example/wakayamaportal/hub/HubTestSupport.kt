/*
 * Sets up the app's stored state, starts HubActivity under Robolectric, taps bottom tabs through
 * Compose semantics and builds Moodle-style HubTask values for the hub tests. Call setupDone
 * before launch, because launch reads the onboarding and release-notes preferences as the activity
 * starts. launch installs Screen's hooks and idles before it returns the activity. tab, waitFor
 * and waitForText then act on that activity. All helpers share the application context, whose
 * SharedPreferences keep their values for the rest of the test.
 */
package com.example.wakayamaportal.hub

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.wakayamaportal.testing.Screen
import com.example.wakayamaportal.testing.keepWorkRequests
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Starts the launcher and waits on what it shows, as the tests of the hub's own jobs need. */
internal object Hub {
    val context: Context get() = RuntimeEnvironment.getApplication()

    fun setupDone() {
        // commit() writes synchronously, so the flags are on disk before the activity built by
        // launch reads them.
        context.getSharedPreferences("wakayama_shared_onboarding", Context.MODE_PRIVATE).edit().putBoolean("completed", true).commit()
        // The same version as the manifest, so the release notes stay closed.
        context.getSharedPreferences("wakayama_release_notes", Context.MODE_PRIVATE).edit().putString("last_seen_version", "1.0").commit()
    }

    fun launch(intent: Intent? = null): HubActivity {
        // This runs before the activity is built, so any work the hub enqueues while it starts is
        // already covered.
        keepWorkRequests(context)
        Screen.install()
        val controller = if (intent == null) Robolectric.buildActivity(HubActivity::class.java)
        else Robolectric.buildActivity(HubActivity::class.java, intent)
        // setup() drives the activity through create, start and resume to visible, and idle(30)
        // lets the first compositions settle before the caller reads the screen.
        return controller.setup().get().also { Screen.idle(30) }
    }

    /** Taps the bottom tab [label] (the Home tab shows other "タスク"/"科目" items too). */
    fun tab(activity: Activity, label: String) {
        // Flattens the view tree depth first, each parent before its children, so every
        // ViewRootForTest below the decor view is found.
        fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        // Requiring Role.Tab skips Home items with the same text, and first() throws
        // NoSuchElementException when no tab carries the label.
        val node = views(activity.window.decorView).filterIsInstance<ViewRootForTest>()
            .flatMap { it.semanticsOwner.rootSemanticsNode.all() }
            .first { it.config.getOrNull(SemanticsProperties.Role) == Role.Tab && it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true }
        // When the OnClick action is null, nothing is invoked, and the idle still runs.
        node.config[SemanticsActions.OnClick].action?.invoke()
        Screen.idle()
    }

    fun waitFor(activity: Activity, what: String, done: () -> Boolean) = Screen.waitFor(activity, what, 1500, done)

    fun waitForText(activity: Activity, text: String) = Screen.waitFor(activity, text, 1500)

    fun moodleTask(key: String, title: String, course: String, dueInDays: Double, url: String = "") = HubTask(
        key = key, title = title, courseTitle = course,
        dueAtMillis = System.currentTimeMillis() + (dueInDays * DayMillis).toLong(),
        sourceType = "assign", sourceUrl = url.ifBlank { "https://moodle2026.wakayama-u.ac.jp/2026/mod/assign/view.php?id=${key.filter(Char::isDigit)}" },
    )
}
