/*
 * Location helpers for the weather feature: fixed campus coordinates and label, a permission
 * check, reverse geocoding into a short Japanese place label, and the newest last-known position.
 * bestLastKnownWeatherLocation checks permission first, so it returns null instead of calling
 * LocationManager without access.
 */
package com.example.wakayamaportal.hub

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import java.util.Locale

const val WakayamaUniversityLatitude = 34.2655
const val WakayamaUniversityLongitude = 135.1516
/**
 * Reads as "around Wakayama University".
 */
const val WakayamaUniversityWeatherLabel = "和歌山大学周辺"

@Suppress("DEPRECATION")
fun Context.hasWeatherLocationPermission(): Boolean {
    // Either coarse or fine permission is enough.
    return ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
}

@Suppress("DEPRECATION")
fun Context.weatherPlaceLabel(latitude: Double, longitude: Double): String {
    // This Geocoder overload blocks while it looks up the address; any exception or empty result
    // leaves address null.
    val address = runCatching {
        Geocoder(this, Locale.JAPAN)
            .getFromLocation(latitude, longitude, 1)
            ?.firstOrNull()
    }.getOrNull()

    val locality = address?.locality?.takeIf { it.isNotBlank() }
    val subLocality = address?.subLocality?.takeIf { it.isNotBlank() }
    val adminArea = address?.adminArea?.takeIf { it.isNotBlank() }

    // Example: locality plus subLocality are joined by a space, a prefecture alone gets 周辺
    // ("around") appended, and no usable field gives "around current location".
    return when {
        locality != null && subLocality != null -> "$locality $subLocality"
        locality != null -> locality
        adminArea != null -> "${adminArea}周辺"
        else -> "現在地周辺"
    }
}

@Suppress("DEPRECATION")
fun Context.bestLastKnownWeatherLocation(): Location? {
    if (!hasWeatherLocationPermission()) return null
    val manager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    // Disabled or throwing providers are dropped, and the fix with the largest time wins; null
    // when none remain.
    return listOf(
        LocationManager.NETWORK_PROVIDER,
        LocationManager.GPS_PROVIDER,
        LocationManager.PASSIVE_PROVIDER
    ).mapNotNull { provider ->
        runCatching {
            if (!manager.isProviderEnabled(provider)) null else manager.getLastKnownLocation(provider)
        }.getOrNull()
    }.maxByOrNull { it.time }
}
