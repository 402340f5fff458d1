/*
 * Builds transit search URLs for Google Maps and Yahoo transit. Both place names first go through
 * formatExternalPlace, so endpoint ids can choose operator-specific station names, and are then
 * form-encoded.
 */
package com.example.wakayamaportal.transit

import java.net.URLEncoder

/** 外部の経路検索への遷移先URLを生成する。 */
internal object ExternalTransitLinks {
    fun googleMapsTransitUrl(
        origin: String,
        destination: String,
        originEndpoint: String = "",
        destinationEndpoint: String = "",
    ): String {
        val from = formatExternalPlace(origin, originEndpoint)
        val to = formatExternalPlace(destination, destinationEndpoint)
        return "https://www.google.com/maps/dir/?api=1" +
                "&origin=${from.encode()}" +
                "&destination=${to.encode()}" +
                "&travelmode=transit"
    }

    fun yahooTransitUrl(
        origin: String,
        destination: String,
        dateKey: String,
        timeMinutes: Int,
        arrival: Boolean,
        originEndpoint: String = "",
        destinationEndpoint: String = "",
    ): String {
        val from = formatExternalPlace(origin, originEndpoint)
        val to = formatExternalPlace(destination, destinationEndpoint)

        // Only digits are kept, and any result other than exactly eight digits falls back to a
        // fixed default key.
        val normalizedDate = dateKey.filter(Char::isDigit).takeIf { it.length == 8 } ?: "20261121"
        val (year, month, day) = listOf(
            normalizedDate.substring(0, 4),
            normalizedDate.substring(4, 6),
            normalizedDate.substring(6, 8)
        )
        // Clamped to 0..1439, so 605 gives hh 10, m1 0, m2 5, and 1500 clamps to hh 23, m1 5, m2
        // 9.
        val safeMinutes = timeMinutes.coerceIn(0, 23 * 60 + 59)
        val hour = (safeMinutes / 60).toString().padStart(2, '0')
        val minute = safeMinutes % 60
        // type is 4 for arrival-time searches and 1 for departure.
        return "https://transit.yahoo.co.jp/search/result?from=${from.encode()}&to=${to.encode()}" +
                "&y=$year&m=$month&d=$day&hh=$hour" +
                "&m1=${(minute / 10)}&m2=${(minute % 10)}" +
                "&type=${if (arrival) "4" else "1"}&ticket=ic&expkind=1&ws=3"
    }

    /** 路線ごとの正式な外部駅名を補う。 */
    internal fun formatExternalPlace(name: String, endpoint: String = ""): String {
        val trimmed = name.trim()
        if (trimmed.isBlank()) return ""
        // Both ASCII and full-width spaces are dropped before comparing names.
        val normalized = trimmed.replace(" ", "").replace("　", "")
        if (normalized == "和歌山大学") return "和歌山大学"
        val coreName = normalized.removeSuffix("駅")
        // The endpoint text before the first colon, lowercased, identifies the operator.
        val node = endpoint.substringBefore(":").lowercase()
        if (coreName == "和歌山" && (node.startsWith("jrwest-") || node.startsWith("wakaden-"))) {
            return "JR和歌山駅"
        }
        // nankai is matched anywhere in the node, while the other operators match only as a
        // prefix.
        if (coreName in setOf("なんば", "難波") && node.contains("nankai")) return "南海難波駅"
        if (coreName in setOf("なんば", "難波") && node.startsWith("jrwest-")) return "JR難波駅"
        if (coreName in setOf("なんば", "難波") && node.startsWith("kintetsu-")) return "大阪難波駅"
        // Names already ending in 駅 or 大学 keep their original spacing, and others gain 駅, so 和歌山市
        // becomes 和歌山市駅.
        return if (normalized.endsWith("駅") || normalized.endsWith("大学")) trimmed else "${coreName}駅"
    }

    /**
     * Form encoding turns spaces into "+" and Japanese text into UTF-8 percent escapes.
     */
    private fun String.encode(): String = URLEncoder.encode(this, "UTF-8")
}
