/*
 * Hosts the Compose timetable screen and connects its callbacks to TimetableViewModel, whose
 * uiState drives what is drawn. The portal URL comes from an intent extra, and a flag can reset
 * the view model for a fresh sync. Each scrape callback passes on the syncGeneration read when the
 * content last recomposed. The syllabus and university actions start MainActivity with a portal
 * path and a flag to return here. The view model is reloaded on every resume.
 */
package com.example.wakayamaportal.timetable

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import com.example.wakayamaportal.CampusSessionKeepAlive
import com.example.wakayamaportal.MainActivity
import com.example.wakayamaportal.ui.theme.WakayamaPortalTheme
import com.example.wakayamaportal.ui.theme.loadPelbeNixTheme

class TimetableActivity : ComponentActivity() {

    /**
     * The viewModels() delegate scopes the view model to this activity, so it survives
     * configuration changes such as rotation.
     */
    private val viewModel: TimetableViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // Icons are drawn dark when the saved theme is light, and light when it is dark; the theme
        // is loaded once for each bar.
        insetsController.isAppearanceLightStatusBars = !loadPelbeNixTheme(this).isDark
        insetsController.isAppearanceLightNavigationBars = !loadPelbeNixTheme(this).isDark

        // Intents without the extra, or with a null value, fall back to the timetable flow path.
        val webPath = intent.getStringExtra(EXTRA_WEB_PATH) ?: DEFAULT_WEB_PATH
        val portalUrl = toPortalUrl(webPath)
        // savedInstanceState is null only on first creation, so recreating after rotation does not
        // reset the state a second time.
        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_FORCE_FRESH_SYNC, false)) {
            viewModel.resetForFreshSync()
        }

        setContent {
            val uiState by viewModel.uiState.collectAsState()
            // The lambdas below capture this value, so each callback reports the generation that
            // was current when it was composed.
            val syncGeneration = uiState.syncGeneration
            WakayamaPortalTheme {
                // The syllabus action opens a fixed syllabus search flow, passing the timetable
                // code, search title, teacher, quarter and day codes, and the period as a string.
                // The university action reopens webPath with the raw-timetable flag and the label
                // "時間割へ".
                TimetableScreen(
                    uiState = uiState,
                    portalUrl = portalUrl,
                    onBack = { finish() },
                    onOpenSyllabus = { subject ->
                        CampusSessionKeepAlive.pingAsync(this)
                        startActivity(
                            Intent(this, MainActivity::class.java)
                                .putExtra(
                                    "open_url",
                                    "/campusweb/campussquare.do?_flowId=SBW3701300-flow",
                                )
                                .putExtra("return_to_timetable", true)
                                .putExtra("syllabus_timetable_code", subject.timetableCode)
                                .putExtra("syllabus_subject_name", subject.syllabusSearchTitle())
                                .putExtra("syllabus_teacher_name", subject.teacher)
                                .putExtra(
                                    "syllabus_quarter_code",
                                    subject.syllabusQuarterCode(),
                                )
                                .putExtra(
                                    "syllabus_day_code",
                                    subject.syllabusDayCode(),
                                )
                                .putExtra(
                                    "syllabus_period_code",
                                    subject.period.toString(),
                                ),
                        )
                    },
                    onScrapingStarted = { viewModel.onScrapingStarted(syncGeneration) },
                    onQuarterPayload = {
                        viewModel.onQuarterPayloadReceived(it, syncGeneration)
                    },
                    onScrapingFinished = { viewModel.onScrapingFinished(it, syncGeneration) },
                    onScraperDebug = { viewModel.onScraperDebug(it, syncGeneration) },
                    onSync = { viewModel.requestSync() },
                    onOpenUniversity = {
                        startActivity(
                            Intent(this, MainActivity::class.java)
                                .putExtra("open_url", webPath)
                                .putExtra("open_raw_timetable", true)
                                .putExtra("return_to_timetable", true)
                                .putExtra("return_label", "時間割へ"),
                        )
                    },
                    onScrapingFailed = { viewModel.onScrapingFailed(it, syncGeneration) },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs after every return to the foreground, including coming back from MainActivity.
        viewModel.reload()
    }

    companion object {
        const val DEFAULT_WEB_PATH = "/campusweb/campussquare.do?_flowId=RSW0001000-flow"
        private const val EXTRA_WEB_PATH = "extra_web_path"
        private const val EXTRA_FORCE_FRESH_SYNC = "extra_force_fresh_sync"
        private const val PORTAL_BASE_URL = "https://kmags.wakayama-u.ac.jp"

        /**
         * Both extras are always written, so the defaults apply only when the caller omits the
         * arguments.
         */
        fun createIntent(
            context: Context,
            webPath: String = DEFAULT_WEB_PATH,
            forceFreshSync: Boolean = false,
        ): Intent {
            return Intent(context, TimetableActivity::class.java)
                .putExtra(EXTRA_WEB_PATH, webPath)
                .putExtra(EXTRA_FORCE_FRESH_SYNC, forceFreshSync)
        }

        private fun toPortalUrl(webPath: String): String {
            return if (webPath.startsWith("http://") || webPath.startsWith("https://")) {
                webPath
            } else {
                PORTAL_BASE_URL + webPath
            }
        }
    }
}
