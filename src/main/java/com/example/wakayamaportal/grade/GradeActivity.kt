/*
 * Shows the grade screen, drawing GradeScreen from GradeViewModel's collected uiState inside the
 * app theme and sending every user action back to the view model. Before composing, onCreate picks
 * status and navigation bar icon colours from the saved theme, and after setContent it asks the
 * view model to ensure its data is loaded. Two paths leave for MainActivity with the same campus
 * web flow URL and the open_raw_grade flag. The export path also carries the view model's request
 * parameters as extras.
 */
package com.example.wakayamaportal.grade

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.core.view.WindowCompat
import com.example.wakayamaportal.MainActivity
import com.example.wakayamaportal.ui.theme.WakayamaPortalTheme
import com.example.wakayamaportal.ui.theme.loadPelbeNixTheme

class GradeActivity : ComponentActivity() {

    private val viewModel: GradeViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // ステータスバー / ナビゲーションバーアイコンをテーマに合わせて制御する
        // isDark が true  → ダーク背景 → ライトアイコン（setAppearanceLight=false）
        // isDark が false → ライト背景 → ダークアイコン（setAppearanceLight=true）
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.isAppearanceLightStatusBars     = !loadPelbeNixTheme(this).isDark
        insetsController.isAppearanceLightNavigationBars = !loadPelbeNixTheme(this).isDark
        setContent {
                val uiState by viewModel.uiState.collectAsState()
                WakayamaPortalTheme {
                    // onBack closes this activity. onBackToList only resets view-model state to
                    // its top. onBackToTop opens the raw grade page in MainActivity.
                    GradeScreen(
                        uiState       = uiState,
                        onBack        = ::finish,
                        onRetry       = viewModel::retry,
                        onSubTabSelect = viewModel::selectSpanType,
                        onYearSelect   = viewModel::updateYear,
                        onTermSelect   = viewModel::updateTerm,
                        onClearFilters = viewModel::clearFilters,
                        onSubmitDisplay = viewModel::submitDisplay,
                        onSubmitFileOutput = {
                            viewModel.buildFileOutputRequest()?.let { openRawGradeExport(it) }
                        },
                        onBackToList   = viewModel::backToTop,
                        onBackToTop    = ::openRawGradeTop
                    )
                }
        }
        viewModel.ensureLoaded()
    }

    private fun openRawGradeTop() {
        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("open_url",       "/campusweb/campussquare.do?_flowId=SIW0001200-flow")
            putExtra("open_raw_grade", true)
        }
        startActivity(intent)
    }

    /**
     * Reads the _eventId, spanType, nendo and gakkiKbnCd keys built by buildFileOutputRequest. A
     * missing key becomes a null extra, and MainActivity receives nothing for that grade setting.
     */
    private fun openRawGradeExport(params: Map<String, String>) {
        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("open_url", "/campusweb/campussquare.do?_flowId=SIW0001200-flow")
            putExtra("open_raw_grade", true)
            putExtra("grade_event_id", params["_eventId"])
            putExtra("grade_span_type", params["spanType"])
            putExtra("grade_year", params["nendo"])
            putExtra("grade_term", params["gakkiKbnCd"])
        }
        startActivity(intent)
    }


    companion object {
        /**
         * Gives callers an explicit intent for this activity; the activity receives no extras and
         * has loading to do after it starts.
         */
        fun createIntent(context: Context): Intent = Intent(context, GradeActivity::class.java)
    }
}
