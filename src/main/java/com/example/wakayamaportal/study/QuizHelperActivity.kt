/*
 * Opens the quiz helper screen. createIntent packs an optional note id and course name as extras,
 * and onCreate passes them to the view model before composing the screen. The bar icon colours
 * follow the saved theme, and closing the screen finishes the activity.
 */
package com.example.wakayamaportal.study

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

class QuizHelperActivity : ComponentActivity() {
    /**
     * The viewModels delegate scopes the model to this activity, so it outlives recreation, while
     * onCreate still calls initialize each time.
     */
    private val model: QuizHelperViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Light bar icons are requested only for a non-dark theme, so the icons contrast with
            // the background.
            isAppearanceLightStatusBars = !loadPelbeNixTheme(this@QuizHelperActivity).isDark
            isAppearanceLightNavigationBars = !loadPelbeNixTheme(this@QuizHelperActivity).isDark
        }
        model.initialize(
            noteId = intent.getStringExtra(EXTRA_NOTE_ID),
            requestedCourse = intent.getStringExtra(EXTRA_COURSE_NAME),
        )
        setContent {
            WakayamaPortalTheme(themeId = rememberPelbeNixThemeId()) {
                QuizHelperScreen(
                    model = model,
                    onClose = ::finish,
                )
            }
        }
    }

    companion object {
        private const val EXTRA_NOTE_ID = "note_id"
        private const val EXTRA_COURSE_NAME = "course_name"

        fun createIntent(context: Context, noteId: String? = null, courseName: String? = null): Intent =
            Intent(context, QuizHelperActivity::class.java).apply {
                // A null or blank argument adds no extra, so onCreate then reads null for that
                // key.
                if (!noteId.isNullOrBlank()) putExtra(EXTRA_NOTE_ID, noteId)
                if (!courseName.isNullOrBlank()) putExtra(EXTRA_COURSE_NAME, courseName)
            }
    }
}
