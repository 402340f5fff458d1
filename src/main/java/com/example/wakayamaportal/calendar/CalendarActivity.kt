/*
 * Hosts the Compose CalendarScreen full-screen. It matches the status and navigation bar icon
 * colours to the saved theme and refreshes the view model each time the activity resumes. Callers
 * use createIntent to set the day-mode flag, which is read when the content is set.
 */
package com.example.wakayamaportal.calendar

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import com.example.wakayamaportal.ui.theme.WakayamaPortalTheme
import com.example.wakayamaportal.ui.theme.loadPelbeNixTheme
import com.example.wakayamaportal.ui.theme.rememberPelbeNixThemeId

class CalendarActivity : ComponentActivity() {
    /**
     * viewModels keeps the same model across configuration changes, so refresh data survives
     * rotation.
     */
    private val model: CalendarViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Light bar appearance means dark icons, so it is enabled only for a non-dark theme.
        controller.isAppearanceLightStatusBars = !loadPelbeNixTheme(this).isDark
        controller.isAppearanceLightNavigationBars = !loadPelbeNixTheme(this).isDark
        setContent {
            WakayamaPortalTheme(rememberPelbeNixThemeId()) {
                CalendarScreen(
                    model = model,
                    initialDayMode = intent.getBooleanExtra(EXTRA_DAY_MODE, false),
                    onBack = ::finish
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs after onCreate on first start and again on every return to the foreground.
        model.refresh()
    }

    companion object {
        const val EXTRA_DAY_MODE = "day"

        fun createIntent(context: Context, day: Boolean = false): Intent =
            Intent(context, CalendarActivity::class.java).putExtra(EXTRA_DAY_MODE, day)
    }
}
