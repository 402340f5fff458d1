package com.example.wakayamaportal.study

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import com.example.wakayamaportal.ui.theme.WakayamaPortalTheme
import com.example.wakayamaportal.ui.theme.loadPelbeNixTheme

class TranscriptionSegmentsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Bar icons turn dark only when the saved theme is not dark, keeping them readable
            // behind edge-to-edge content.
            val light = !loadPelbeNixTheme(this@TranscriptionSegmentsActivity).isDark
            isAppearanceLightStatusBars = light
            isAppearanceLightNavigationBars = isAppearanceLightStatusBars
        }
        setContent {
            WakayamaPortalTheme {
                // Back simply finishes this activity; nothing else is returned.
                TranscriptionSegmentsScreen(onBack = { finish() })
            }
        }
    }
}
