/*
 * Holds one university bus trip with its scheduled times and nullable live position; expected
 * times add the delay to the schedule.
 */
package com.example.wakayamaportal.transit

data class UniversityBusDeparture(
    val tripId: String,
    val scheduledDeparture: Int,
    val scheduledArrival: Int,
    val delayMinutes: Int?,
    val phase: UniversityBusPhase,
    val stopsAway: Int?,
    val nearStopName: String?,
    val latitude: Double?,
    val longitude: Double?,
    /** ルートの折れ線座標列。 */
    val routeShape: List<Pair<Double, Double>>? = null,
    /** ルートに沿った距離 (m)。 */
    val alongMeters: Double? = null
) {
    // 負の遅延は無視し、予定時刻より早めない
    val expectedDeparture: Int
        get() = scheduledDeparture + (delayMinutes ?: 0).coerceAtLeast(0)

    /**
     * Uses the same clamping as departure: scheduled 600 with delay 5 gives 605, and with -3 gives
     * 600.
     */
    val expectedArrival: Int
        get() = scheduledArrival + (delayMinutes ?: 0).coerceAtLeast(0)
}
