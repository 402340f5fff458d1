package com.example.wakayamaportal

import android.app.Activity
import com.example.wakayamaportal.hub.HubActivity
import com.example.wakayamaportal.hub.HubTab
import com.example.wakayamaportal.testing.Screen
import com.example.wakayamaportal.testing.StandIns
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the launcher with the stand-ins up, then performs the steps of
 * -Dapp.steps, separated by "|": "tap:<visible text>", "type:<text>" (into the first text field),
 * "type:<field label>=<text>", "back". After the start and after each step it writes
 * NN-<step>.png and NN-<step>.txt (the screen's text) to -Dapp.out (target/screens).
 * Activities that a step opens are followed; "back" returns from them. Run with no steps, it is the
 * test of the app's start: the first-run onboarding, or the hub with its bottom tabs, comes up.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class AppStartTest {
    private val out = File(System.getProperty("app.out") ?: "target/screens")
    private val stack = ArrayDeque<Activity>()

    @Test
    fun startsOnTheHubAndFollowsTheSteps() {
        StandIns.start()
        Screen.install()
        stack.addLast(Robolectric.buildActivity(HubActivity::class.java).setup().get())
        Screen.idle(30)
        record(0, "start")
        val start = Screen.text(stack.last())
        // A first start shows the onboarding; once it is done, the hub's bottom tabs.
        assertTrue(start, "はじめに" in start || HubTab.entries.all { it.label in start })

        System.getProperty("app.steps").orEmpty().split("|").filter { it.isNotBlank() }.forEachIndexed { index, step ->
            when {
                step.startsWith("tap:") -> Screen.tap(step.removePrefix("tap:"))
                step.startsWith("type:") -> step.removePrefix("type:").let {
                    if ("=" in it) Screen.type(it.substringAfter("="), it.substringBefore("=")) else Screen.type(it)
                }
                step == "back" -> back()
                else -> error("unknown step: $step")
            }
            followStartedActivity()
            record(index + 1, step)
        }
    }

    private fun back() {
        val current = stack.last()
        @Suppress("DEPRECATION")
        current.onBackPressed()
        Screen.idle()
        if (current.isFinishing && stack.size > 1) stack.removeLast()
    }

    private fun followStartedActivity() {
        val intent = shadowOf(stack.last()).nextStartedActivity ?: return
        val component = intent.component ?: return
        if (component.packageName != stack.last().packageName) return
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<out Activity>
        stack.addLast(Robolectric.buildActivity(type, intent).setup().get())
        Screen.idle(30)
    }

    private fun record(index: Int, step: String) {
        val name = "%02d-%s".format(index, step.replace(Regex("[^\\p{L}\\p{N}]+"), "_").take(40))
        Screen.screenshot(stack.last(), File(out, "$name.png"))
        File(out, "$name.txt").writeText(Screen.text(stack.last()))
    }
}
