/*
 * Loads the live university bus snapshot for a date and busNow's current value.
 */
package com.example.wakayamaportal.campusmap

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.example.wakayamaportal.transit.UniversityBusLiveRepository
import com.example.wakayamaportal.transit.UniversityBusLiveSnapshot

internal fun loadBusLive(
    context: Context,
    dateKey: String,
    busNow: MutableIntState,
): Result<UniversityBusLiveSnapshot> =
    runCatching {
        UniversityBusLiveRepository.load(
            context,
            dateKey,
            busNow.intValue,
        )
    }
