package com.example.wakayamaportal.study

import com.example.wakayamaportal.hub.PremiumCapabilityCache
import com.example.wakayamaportal.hub.PremiumCapabilitySnapshot

// Falls back to the cached snapshot when the refresh fails.
internal suspend fun RecorderScreenController.loadPremiumCapabilitySnapshot(): PremiumCapabilitySnapshot =
    runCatching {
        // The default argument is evaluated eagerly, so current() is read even when the refresh
        // succeeds.
        PremiumCapabilityCache.loadOrRefresh(applicationContext)
    }.getOrDefault(PremiumCapabilityCache.current())
