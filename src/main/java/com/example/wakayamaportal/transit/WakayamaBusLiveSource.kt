/*
 * Downloads and parses the vehicle-position and trip-update feeds separately, then merges them
 * into one GtfsRtFeed. It succeeds as long as either feed loads.
 */
package com.example.wakayamaportal.transit

class WakayamaBusLiveSource(private val download: (String) -> ByteArray = ::downloadRealtimeFeed) {
    fun load(): GtfsRtFeed {
        val vehicles = runCatching { GtfsRealtimeParser.parse(download(VehiclePositionsUrl)) }
        val trips = runCatching { GtfsRealtimeParser.parse(download(TripUpdatesUrl)) }
        // Throws only when both feeds fail, and keeps the vehicle-feed error as the cause.
        if (vehicles.isFailure && trips.isFailure) throw IllegalStateException("和歌山バスの位置情報を取得できませんでした。", vehicles.exceptionOrNull())
        val v = vehicles.getOrNull(); val t = trips.getOrNull()
        // The timestamp is the newer of the available headers, so 100 and 120 give 120. A missing
        // feed contributes empty lists.
        return GtfsRtFeed(listOfNotNull(v?.headerTimestampSeconds, t?.headerTimestampSeconds).maxOrNull(), t?.tripUpdates.orEmpty(), v?.vehicles.orEmpty())
    }
    companion object {
        const val VehiclePositionsUrl = "https://loc.bus-vision.jp/realtime/wakayama_vpos_update.bin"
        const val TripUpdatesUrl = "https://loc.bus-vision.jp/realtime/wakayama_trip_update.bin"
    }
}
