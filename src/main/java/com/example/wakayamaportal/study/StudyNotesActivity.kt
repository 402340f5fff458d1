/*
 * Hosts the study notes Compose screen. It sets system bar icon contrast from the stored theme,
 * hands the launching intent's note id and review flag to the view model, and refreshes the model
 * on each resume. The companion builds intents with the same extra keys the activity reads.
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

class StudyNotesActivity : ComponentActivity() {
    private val model: StudyNotesViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Dark icons are used only when the stored theme is light, which keeps them readable on
        // the themed bars.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !loadPelbeNixTheme(this@StudyNotesActivity).isDark
            isAppearanceLightNavigationBars = !loadPelbeNixTheme(this@StudyNotesActivity).isDark
        }

        model.initialize(
            noteId = intent.getStringExtra(EXTRA_NOTE_ID),
            review = intent.getBooleanExtra("open_review", false)
        )
        setContent {
            WakayamaPortalTheme(themeId = rememberPelbeNixThemeId()) {
                StudyNotesScreen(model = model, onClose = ::finish)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also follows onCreate, so refresh runs right after initialize on first launch
        // too.
        model.refresh()
    }

    companion object {
        private const val EXTRA_NOTE_ID = "note_id"

        fun createIntent(context: Context, noteId: String? = null): Intent {
            return Intent(context, StudyNotesActivity::class.java).apply {
                // A null or blank id leaves the extra out, so the activity reads null.
                if (!noteId.isNullOrBlank()) {
                    putExtra(EXTRA_NOTE_ID, noteId)
                }
            }
        }

        fun reviewIntent(context: Context): Intent = createIntent(context).apply {
            putExtra("open_review", true)
        }
    }
}
