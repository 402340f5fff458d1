/*
 * Hosts the memo report screen. It turns on edge-to-edge drawing and sets the system bar icon
 * colours from the saved theme, then shows MemoReportScreen with the controller and passes finish
 * as its close action. The controller is fetched lazily and flushed each time the activity stops.
 */
package com.example.wakayamaportal.report

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import com.example.wakayamaportal.ui.theme.WakayamaPortalTheme
import com.example.wakayamaportal.ui.theme.loadPelbeNixTheme
import com.example.wakayamaportal.ui.theme.rememberPelbeNixThemeId

class MemoReportActivity : ComponentActivity() {
    /**
     * The controller is resolved on first access, not at construction, when the activity context
     * is not yet attached.
     */
    private val controller by lazy { ReportController.get(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // A light bar appearance draws dark icons, so it is turned on only when the saved
            // theme is not dark.
            isAppearanceLightStatusBars = !loadPelbeNixTheme(this@MemoReportActivity).isDark
            isAppearanceLightNavigationBars = !loadPelbeNixTheme(this@MemoReportActivity).isDark
        }
        setContent {
            WakayamaPortalTheme(rememberPelbeNixThemeId()) {
                MemoReportScreen(controller, ::finish)
            }
        }
    }

    override fun onStop() {
        // The flush runs before super.onStop, so the controller's state is written each time the
        // screen stops being visible.
        controller.flush()
        super.onStop()
    }

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, MemoReportActivity::class.java)
    }
}
