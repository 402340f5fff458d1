package com.example.wakayamaportal.study

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity

/**
 * Hosts the lecture recorder. The screen itself lives in [RecorderScreenController], which is
 * created here before the activity starts (it registers its permission launchers) and receives
 * every lifecycle call.
 */
class LectureRecorderActivity : ComponentActivity() {
    private lateinit var controller: RecorderScreenController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller = RecorderScreenController(this)
        controller.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        controller.onStart()
    }

    override fun onStop() {
        controller.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        controller.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        controller.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * [panel] opens a library panel on arrival: [RecorderScreenController.PANEL_SAVED_RECORDINGS]
         * or [RecorderScreenController.PANEL_RETENTION_SETTINGS].
         */
        fun createIntent(context: Context, panel: String? = null): Intent =
            Intent(context, LectureRecorderActivity::class.java).apply {
                if (!panel.isNullOrBlank()) putExtra(RecorderScreenController.EXTRA_INITIAL_PANEL, panel)
            }
    }
}
