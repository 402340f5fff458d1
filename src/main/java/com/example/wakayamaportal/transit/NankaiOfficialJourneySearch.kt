/*
 * Turns a date key, two station names and minutes past midnight into a journey-search URL, fetches
 * it through the injected function, decodes the bytes as MS932 and returns the parser's route
 * previews.
 */
package com.example.wakayamaportal.transit

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.Charset

class NankaiOfficialJourneySearch(
    private val fetch: (String) -> ByteArray = ::fetchOfficialJourney,
) {
    fun search(
        dateKey: String,
        originName: String,
        destinationName: String,
        minutes: Int,
        type: NankaiOfficialJourneySearchType = NankaiOfficialJourneySearchType.DEPARTURE,
    ): List<TransitRoutePreview> {
        val uri = buildUri(dateKey, originName, destinationName, minutes, type)
        return NankaiOfficialJourneySearchParser.parse(String(fetch(uri.toString()), ShiftJis))
    }

    internal fun buildUri(
        dateKey: String,
        originName: String,
        destinationName: String,
        minutes: Int,
        type: NankaiOfficialJourneySearchType,
    ): URI {
        // Expects yyyyMMdd: "20260504" gives month "202605" and day "04".
        val month = dateKey.take(6)
        val day = dateKey.takeLast(2)
        // 1505 minutes floor-divides to hour 25, clamped to "23", with minute "05"; negative input
        // clamps both parts to "00".
        val hour = minutes.floorDiv(60).coerceIn(0, 23).toString().padStart(2, '0')
        val minute = (minutes % 60).coerceIn(0, 59).toString().padStart(2, '0')
        // Falls back from the main lookup to the branch lookup, then to the name with spaces and a
        // trailing 駅 removed.
        val originStation = NankaiStationMaster.find(originName)
        val originOfficialName =
            originStation?.name
                ?: NankaiStationMaster.findBranch(originName)?.name
                ?: normalizedStationName(originName)
        val destinationStation = NankaiStationMaster.find(destinationName)
        val destinationOfficialName =
            destinationStation?.name
                ?: NankaiStationMaster.findBranch(destinationName)?.name
                ?: normalizedStationName(destinationName)
        // An unresolved line id is sent as "0".
        val originLine =
            NankaiStationMaster.nankaiLineId(originOfficialName)
        val destinationLine =
            NankaiStationMaster.nankaiLineId(destinationOfficialName)
        // linkedMapOf keeps insertion order, so parameters appear in the URL in this sequence.
        val query =
            linkedMapOf(
                "uid" to "1",
                "dir" to "10",
                "path" to "${dateKey}00000000",
                "b_sf" to "",
                "b_st" to "",
                "pn" to "3",
                "USR" to "SP",
                "sf" to originOfficialName,
                "lf" to (originLine ?: 0).toString(),
                "st" to destinationOfficialName,
                "lt" to (destinationLine ?: 0).toString(),
                "month" to month,
                "day" to day,
                "hour" to hour,
                "min" to minute,
                "sr" to type.value.toString(),
                "rp" to "0",
                "tp" to "0",
                "ep" to "1",
            ).toQueryString()
        return URI("https://kensaku.nankai.co.jp/sp/N2?$query")
    }

    private fun Map<String, String>.toQueryString(): String =
        entries.joinToString("&") { (key, value) ->
            "${key.urlEncode()}=${value.urlEncode()}"
        }

    /**
     * Keys and values are percent-encoded as MS932 bytes, the same charset used to decode
     * responses.
     */
    private fun String.urlEncode(): String = URLEncoder.encode(this, "MS932")

    /**
     * For example " 和歌山 市駅" becomes "和歌山市".
     */
    private fun normalizedStationName(name: String): String =
        name.trim().removeSuffix("駅").replace(" ", "").replace("　", "")

    private companion object {
        val ShiftJis: Charset = Charset.forName("MS932")
    }
}
