/*
 * Turns the HTML of a Nankai journey search result page into route previews. parse cuts the page
 * into one block per route. parseRoute reads each block's title for the overall times and transfer
 * count, then pairs each line row with the station rows on either side of it to build rail steps.
 * Blocks without a usable title, stations or lines are skipped.
 */
package com.example.wakayamaportal.transit

object NankaiOfficialJourneySearchParser {
    /**
     * Text before the first route div belongs to no route and is dropped. Cutting at the page-top
     * link keeps later page content out of the last block, and unparseable blocks are left out
     * instead of failing the whole list.
     */
    fun parse(html: String): List<TransitRoutePreview> {
        return html
            .split("<div class=\"route\">")
            .drop(1)
            .map { block -> block.substringBefore("<a href=\"#pagetop\"") }
            .mapNotNull(::parseRoute)
    }

    private fun parseRoute(block: String): TransitRoutePreview? {
        val titleMatch = TitleRegex.find(block) ?: return null
        val title = titleMatch.groupValues[1].cleanHtml()
        // A title without an arrow-separated time pair drops the route.
        val titleTimes = TitleTimeRegex.find(title) ?: return null
        val departureAt = titleTimes.groupValues[1].toMinutes()
        val arrivalAt = titleTimes.groupValues[2].toMinutes()
        // A title with no transfer count means zero transfers.
        val transferCount = TransferRegex.find(title)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val stations = StationRegex.findAll(block).map { match ->
            ParsedStation(
                name = match.groupValues[1].cleanHtml().removePlatformSuffix(),
                timeHtml = match.groupValues[2]
            )
        }.toList()
        // Only rows starting with the full-width bar are kept, so line i is the leg from station i
        // to station i+1; a line with no following station yields no step.
        val lines = LineRegex.findAll(block)
            .map { it.groupValues[1].cleanHtml() }
            .filter { it.startsWith("｜") }
            .toList()
        if (stations.size < 2 || lines.isEmpty()) return null
        val steps = lines.mapIndexedNotNull { index, lineText ->
            val fromStation = stations.getOrNull(index) ?: return@mapIndexedNotNull null
            val toStation = stations.getOrNull(index + 1) ?: return@mapIndexedNotNull null
            val lineParts = lineText.removePrefix("｜").split("/")
            val routePart = lineParts.getOrNull(0).orEmpty().trim()
            val (routeName, trainType) = parseLineAndTrainType(routePart)
            val headsign = lineParts.getOrNull(1).orEmpty()
            // Each end falls back to the other time in its cell when only one is shown.
            TransitRouteStep(
                mode = "rail",
                routeName = routeName,
                trainType = trainType,
                headsign = headsign,
                from = fromStation.name,
                to = toStation.name,
                departureMinutes = fromStation.getDepartureMinutes() ?: fromStation.getArrivalMinutes(),
                arrivalMinutes = toStation.getArrivalMinutes() ?: toStation.getDepartureMinutes()
            )
        }
        if (steps.isEmpty()) return null
        // Duration wraps past midnight: 23:50→00:20 gives 20 + 1440 − 1430 = 30 minutes.
        return TransitRoutePreview(
            departureMinutes = departureAt,
            arrivalMinutes = arrivalAt,
            durationMinutes = if (arrivalAt < departureAt) arrivalAt + 24 * 60 - departureAt else arrivalAt - departureAt,
            transferCount = transferCount,
            steps = steps,
            confidence = "official-nankai-journey-search",
            boardingDepartureMinutes = steps.first().departureMinutes,
            boardingArrivalMinutes = steps.last().arrivalMinutes,
            boardingFrom = steps.first().from,
            boardingTo = steps.last().to,
            boardingRouteName = steps.first().routeName
        )
    }

    private fun parseLineAndTrainType(routePart: String): Pair<String, String> {
        // Blank text falls back to the main line for both the line name and the train type.
        if (routePart.isBlank()) return "南海本線" to "南海本線"
        val openIndex = routePart.indexOf('(')
        val closeIndex = routePart.indexOf(')', startIndex = openIndex + 1)
        // openIndex must be above zero, so a leading or missing parenthesis uses the fallback
        // below. For 高野線(急行) this gives 南海高野線 and 急行.
        if (openIndex > 0 && closeIndex > openIndex) {
            val before = routePart.substring(0, openIndex).replace("、", "・").trim()
            val inner = routePart.substring(openIndex + 1, closeIndex).trim()
            val after = routePart.substring(closeIndex + 1).trim()
            val routeName = when {
                before.contains("線") -> when {
                    before == "南海本線" -> before
                    before.startsWith("南海") -> before
                    else -> "南海$before"
                }
                before.contains("りんかん") || before.contains("こうや") -> "南海高野線"
                before.contains("泉北ライナー") -> "南海泉北線・高野線"
                before.contains("ラピート") -> "南海本線・空港線"
                else -> "南海本線"
            }
            // When the part before the parenthesis names a line, the parenthesised text is the train type
            val trainType = if (before.contains("線")) inner.ifBlank { routePart } else "$before($inner)$after"
            return routeName to trainType
        }
        // Unlike the parenthesised case, named services are checked before 線 here, so text
        // containing both resolves by service name.
        val routeName = when {
            routePart.contains("りんかん") || routePart.contains("こうや") -> "南海高野線"
            routePart.contains("泉北ライナー") -> "南海泉北線・高野線"
            routePart.contains("ラピート") -> "南海本線・空港線"
            routePart.contains("線") -> if (routePart.startsWith("南海")) routePart else "南海$routePart"
            else -> "南海本線"
        }
        return routeName to routePart
    }

    private fun ParsedStation.getDepartureMinutes(): Int? {
        return DepartureTimeRegex.find(timeHtml)?.groupValues?.get(1)?.toMinutes()
    }

    private fun ParsedStation.getArrivalMinutes(): Int? {
        return ArrivalTimeRegex.find(timeHtml)?.groupValues?.get(1)?.toMinutes()
    }

    /**
     * Converts H:MM or HH:MM to minutes after midnight, e.g. 7:05 gives 425; callers pass only
     * regex-matched times.
     */
    private fun String.toMinutes(): Int {
        val parts = split(":")
        return parts[0].toInt() * 60 + parts[1].toInt()
    }

    private fun String.cleanHtml(): String {
        // Forms are removed with their contents before tags are stripped, because stripping tags
        // alone would keep their inner text.
        return replace(Regex("<form\\b.*?</form>", RegexOption.DOT_MATCHES_ALL), "")
            .replace(Regex("<[^>]+>"), "")
            .replace("&nbsp;", " ")
            .replace("&#xA0;", " ")
            .replace("\u00A0", " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun String.removePlatformSuffix(): String {
        // \s in cleanHtml does not match the full-width space, so both kinds of space are cut
        // here.
        return substringBefore("　").substringBefore(" ").trim()
    }

    private data class ParsedStation(
        val name: String,
        val timeHtml: String
    )

    private val TitleRegex = Regex(
        "<div class=\"title\">(.*?)</div>",
        setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
    )
    private val TitleTimeRegex = Regex("(\\d{1,2}:\\d{2})→(\\d{1,2}:\\d{2})")
    private val TransferRegex = Regex("乗換\\s*(\\d+)回")
    /**
     * Group 1 is the name cell text after its first closing font tag; group 2 is the raw time cell
     * HTML, searched later for 発 and 着 times.
     */
    private val StationRegex = Regex(
        "<div class=\"station\">.*?<td class=\"name\">.*?</font>(.*?)</td>.*?<td class=\"time\">(.*?)</td>",
        setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
    )
    private val LineRegex = Regex(
        "<div class=\"line\">(.*?)</div>",
        setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
    )
    private val DepartureTimeRegex = Regex("(\\d{1,2}:\\d{2})発")
    private val ArrivalTimeRegex = Regex("(\\d{1,2}:\\d{2})着")
}
