/*
 * Builds the university bus departure list by combining cached GTFS timetable trips with an
 * optional realtime feed. When the live feed fails, it falls back to timetable times and adds a
 * message. When snapshotOverride is set, it returns that result and skips every lookup.
 */
package com.example.wakayamaportal.transit

import android.content.Context

object UniversityBusLiveRepository {
    /**
     * Both fields are read and written only under the object's lock in gtfs(). gtfsLoadedAt is the
     * millisecond time the cached service was created.
     */
    @Volatile private var gtfs: WakayamaBusGtfsService? = null; @Volatile private var gtfsLoadedAt: Long = 0L
    @Volatile internal var snapshotOverride: ((String, Int) -> UniversityBusLiveSnapshot)? = null

    // The cached GTFS service is reloaded once it is six hours old.
    private fun gtfs(context: Context): WakayamaBusGtfsService = synchronized(this) { val now = System.currentTimeMillis(); val current = gtfs?.takeIf { now - gtfsLoadedAt < 21_600_000L }; current ?: WakayamaBusGtfsService(BusFeedCache(context.applicationContext)::load).also { gtfs = it; gtfsLoadedAt = now } }

    fun load(
        context: Context,
        dateKey: String,
        nowMinute: Int,
        live: () -> GtfsRtFeed = { WakayamaBusLiveSource().load() }
    ): UniversityBusLiveSnapshot {
        snapshotOverride?.let { return it(dateKey, nowMinute) }
        val service = gtfs(context)
        // Trips are searched from one hour before now, clamped at zero: a nowMinute of 30 searches
        // from 0, and 600 searches from 540.
        val trips = service.findTripsFromUniversity(dateKey, (nowMinute - 60).coerceAtLeast(0))
        // Any exception thrown by the live source is captured, so the timetable departures still
        // get built without live data.
        val liveResult = runCatching(live)
        val departures = buildUniversityBusDepartures(trips, liveResult.getOrNull(), dateKey, nowMinute, service::stopName, approachPath = { id -> universityApproachPath(service.shape(id)) })
        // The feed timestamp is null and the error text is set only when the live fetch failed.
        return UniversityBusLiveSnapshot(departures, liveResult.getOrNull()?.headerTimestampSeconds, liveResult.exceptionOrNull()?.let { "位置情報を取得できませんでした。時刻表の時刻を表示しています。" })
    }
}
