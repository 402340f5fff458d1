package com.example.wakayamaportal.transit

/** GTFSから得たバス1便分の発着情報。 */
data class GtfsBusTrip(
    val departureMinutes: Int,
    val arrivalMinutes: Int,
    val destinationStation: String,
    val routeName: String,
    /** 同一公式GTFSデータ内のtrip特定に使う。未使用時は空でもよい。 */
    val tripId: String = "",
    /** 乗車停留所のstop_sequence。不明時は-1。 */
    val originStopSequence: Int = -1,
    /** GTFSの形状ID。未使用時は空。 */
    val shapeId: String = ""
)
