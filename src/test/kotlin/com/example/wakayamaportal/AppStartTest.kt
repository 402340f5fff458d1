package com.example.wakayamaportal

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.example.wakayamaportal.account.FakeAndroidKeyStore
import com.example.wakayamaportal.hub.HubActivity
import com.example.wakayamaportal.hub.HubTab
import com.example.wakayamaportal.testing.Screen
import com.example.wakayamaportal.testing.StandIns
import com.example.wakayamaportal.testing.connectRecorder
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the launcher with the stand-ins up and the parts of a phone
 * that Robolectric lacks (the key store, the recorder's bound service and microphone), then performs
 * the steps of -Dapp.steps, separated by "|": "tap:<visible text>", "type:<text>" (into the first
 * text field), "type:<field label>=<text>", "back", "wait:<text>", "scroll:<text>", "allow",
 * "pick:<path>", "code:<field label>=<e-mail>" (README). After the start and after each step it
 * writes NN-<step>.png and NN-<step>.txt (the screen's text) to -Dapp.out (target/screens).
 * Activities that a step opens are followed; "back" returns from them. Run with no steps, it is the
 * test of the app's start: the first-run onboarding, or the hub with its bottom tabs, comes up.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class AppStartTest {
    private val out = File(System.getProperty("app.out") ?: "target/screens")
    private val stack = ArrayDeque<ActivityController<out Activity>>()
    private val top: Activity get() = stack.last().get()
    private var answered: Any? = null

    @Test
    fun startsOnTheHubAndFollowsTheSteps() {
        StandIns.start()
        FakeAndroidKeyStore.install()
        connectRecorder(RuntimeEnvironment.getApplication())
        Screen.install()
        stack.addLast(Robolectric.buildActivity(HubActivity::class.java).setup())
        Screen.idle(30)
        record(0, "start")
        val start = Screen.text(top)
        // A first start shows the onboarding; once it is done, the hub's bottom tabs.
        assertTrue(start, "はじめに" in start || HubTab.entries.all { it.label in start })

        System.getProperty("app.steps").orEmpty().split("|").map { it.trim() }.filter { it.isNotEmpty() }.forEachIndexed { index, step ->
            when {
                step.startsWith("tap:") -> Screen.tap(step.removePrefix("tap:"))
                step.startsWith("type:") -> step.removePrefix("type:").let {
                    if ("=" in it) Screen.type(it.substringAfter("="), it.substringBefore("=")) else Screen.type(it)
                }
                step == "back" -> back()
                step.startsWith("wait:") -> Screen.waitFor(top, step.removePrefix("wait:"))
                step.startsWith("scroll:") -> Screen.scrollTo(step.removePrefix("scroll:"))
                step == "allow" -> allow()
                step.startsWith("pick:") -> pick(File(step.removePrefix("pick:")))
                step.startsWith("code:") -> step.removePrefix("code:").let { Screen.type(StandIns.mailedCode(it.substringAfter("=")), it.substringBefore("=")) }
                else -> error("unknown step: $step")
            }
            followStartedActivity()
            record(index + 1, step)
        }
    }

    private fun back() {
        if (Screen.backOnTopWindow()) return
        val current = top
        @Suppress("DEPRECATION")
        current.onBackPressed()
        Screen.idle()
        // A finished activity goes away with its window, as the system does.
        if (current.isFinishing && stack.size > 1) stack.removeLast().pause().stop().destroy().also { Screen.idle() }
    }

    /** Grants the permissions the app last asked for and answers the request, as tapping 許可 does. */
    private fun allow() {
        val request = shadowOf(top).lastRequestedPermission?.takeIf { it !== answered } ?: error("no permission prompt is open")
        answered = request
        shadowOf(top.application).grantPermissions(*request.requestedPermissions)
        @Suppress("DEPRECATION")
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        Screen.idle()
    }

    /** Answers the picker the app last started with [file], as the system picker does: with a content URI that reads it. */
    private fun pick(file: File) {
        val picker = shadowOf(top).nextStartedActivityForResult ?: error("no picker is open")
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + Uri.encode(file.name))
        shadowOf(top.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadowOf(top).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        Screen.idle()
    }

    private fun followStartedActivity() {
        val intent = shadowOf(top).nextStartedActivity ?: return
        val component = intent.component ?: return
        if (component.packageName != top.packageName) return
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<out Activity>
        stack.addLast(Robolectric.buildActivity(type, intent).setup())
        Screen.idle(30)
    }

    private fun record(index: Int, step: String) {
        val name = "%02d-%s".format(index, step.replace(Regex("[^\\p{L}\\p{N}]+"), "_").take(40))
        Screen.screenshot(top, File(out, "$name.png"))
        File(out, "$name.txt").writeText(Screen.text(top))
    }
}
