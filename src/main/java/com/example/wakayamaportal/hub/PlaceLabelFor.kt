/*
 * Delegates to the weatherPlaceLabel extension on Context to name the given coordinates.
 */
package com.example.wakayamaportal.hub

import android.content.Context

suspend fun placeLabelFor(context: Context, latitude: Double, longitude: Double): String {
    return context.weatherPlaceLabel(latitude, longitude)
}
