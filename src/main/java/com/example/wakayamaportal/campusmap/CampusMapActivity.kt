/*
 * Hosts the campus map screen, reading an optional initial search query and a bus-live flag from
 * its launch intent. The companion's two factory methods write the same private extra keys that
 * onCreate reads, and the screen's back action finishes the activity.
 */
package com.example.wakayamaportal.campusmap

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.wakayamaportal.ui.theme.WakayamaPortalTheme

class CampusMapActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // A missing extra becomes an empty string, the same result as a blank query, which
        // createIntent leaves out.
        val initialQuery = intent.getStringExtra(EXTRA_INITIAL_QUERY).orEmpty()
        // Defaults to false, so of the two factories only createBusLiveIntent turns it on.
        val busLive = intent.getBooleanExtra(EXTRA_BUS_LIVE, false)
        setContent {
            WakayamaPortalTheme {
                CampusMapScreen(
                    initialQuery = initialQuery,
                    openBusLive = busLive,
                    onBack = { finish() },
                )
            }
        }
    }

    companion object {
        private const val EXTRA_INITIAL_QUERY = "campus_map_initial_query"
        private const val EXTRA_BUS_LIVE = "campus_map_bus_live"

        fun createIntent(context: Context, initialQuery: String = ""): Intent {
            return Intent(context, CampusMapActivity::class.java).apply {
                if (initialQuery.isNotBlank()) putExtra(EXTRA_INITIAL_QUERY, initialQuery)
            }
        }

        fun createBusLiveIntent(context: Context): Intent {
            return Intent(context, CampusMapActivity::class.java).putExtra(EXTRA_BUS_LIVE, true)
        }
    }
}
