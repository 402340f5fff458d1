package com.example.wakayamaportal

import android.app.Application
import androidx.work.Configuration

/**
 * Lets WorkManager start on demand: this build has no manifest merger, so the library's own
 * start-up provider is not in the manifest.
 */
open class WakayamaPortalApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
