/*
 * Builds station suggestion lists and fixed timetables, and filters those stations by what a user
 * types. Main-line stations join a table of written aliases with a table of kana readings keyed by
 * the same station name. Branch stations come from the station master, and both sets are then
 * combined with stations on other lines. The query and every name and alias go through one
 * normalizer, so matching ignores the station suffix, spaces, katakana versus hiragana, and letter
 * case. Each timetable is two lists of departure-to-arrival pairs plus a service label.
 */
package com.example.wakayamaportal.hub

import com.example.wakayamaportal.transit.NankaiStationMaster
import java.util.Locale

/**
 * Kana readings keyed by exact station name; they reach the suggestions only through the lookup at
 * the end of the main-line list, so a key spelled differently from the name there is silently
 * ignored.
 */
private val NankaiMainLineStationReadings = mapOf(
    "南海なんば" to listOf("なんば", "なんかいなんば"),
    "新今宮" to listOf("しんいまみや"),
    "天下茶屋" to listOf("てんがちゃや"),
    "岸里玉出" to listOf("きしのさとたまで"),
    "粉浜" to listOf("こはま"),
    "住吉大社" to listOf("すみよしたいしゃ"),
    "住ノ江" to listOf("すみのえ"),
    "七道" to listOf("しちどう"),
    "堺" to listOf("さかい"),
    "湊" to listOf("みなと"),
    "石津川" to listOf("いしづがわ"),
    "諏訪ノ森" to listOf("すわのもり"),
    "浜寺公園" to listOf("はまでらこうえん"),
    "羽衣" to listOf("はごろも"),
    "高石" to listOf("たかいし"),
    "北助松" to listOf("きたすけまつ"),
    "松ノ浜" to listOf("まつのはま"),
    "泉大津" to listOf("いずみおおつ"),
    "忠岡" to listOf("ただおか"),
    "春木" to listOf("はるき"),
    "和泉大宮" to listOf("いずみおおみや"),
    "岸和田" to listOf("きしわだ"),
    "蛸地蔵" to listOf("たこじぞう"),
    "貝塚" to listOf("かいづか"),
    "二色浜" to listOf("にしきのはま"),
    "鶴原" to listOf("つるはら"),
    "井原里" to listOf("いはらのさと"),
    "泉佐野" to listOf("いずみさの"),
    "羽倉崎" to listOf("はぐらざき"),
    "吉見ノ里" to listOf("よしみのさと"),
    "岡田浦" to listOf("おかだうら"),
    "樽井" to listOf("たるい"),
    "尾崎" to listOf("おざき"),
    "鳥取ノ荘" to listOf("とっとりのしょう"),
    "箱作" to listOf("はこつくり"),
    "淡輪" to listOf("たんのわ"),
    "みさき公園" to listOf("みさきこうえん"),
    "孝子" to listOf("きょうし"),
    "和歌山大学前" to listOf("わかやまだいがくまえ", "わだいまえ", "ふじとだい"),
    "紀ノ川" to listOf("きのかわ"),
    "和歌山市" to listOf("わかやまし")
)

/**
 * Each pair gets a fixed line note, and its aliases are extended with the readings found under the
 * same name. Stations with no readings entry keep only their written aliases.
 */
private val NankaiMainLineStationSuggestions = listOf(
    "南海なんば" to listOf("なんば", "難波", "南海難波", "南海なんば"),
    "新今宮" to listOf("新今宮", "新今宮駅"),
    "天下茶屋" to listOf("天下茶屋", "天下茶屋駅"),
    "岸里玉出" to listOf("岸里玉出", "岸里玉出駅"),
    "粉浜" to listOf("粉浜", "粉浜駅"),
    "住吉大社" to listOf("住吉大社", "住吉大社駅"),
    "住ノ江" to listOf("住ノ江", "住ノ江駅"),
    "七道" to listOf("七道", "七道駅"),
    "堺" to listOf("堺", "堺駅", "さかい"),
    "湊" to listOf("湊", "湊駅"),
    "石津川" to listOf("石津川", "石津川駅"),
    "諏訪ノ森" to listOf("諏訪ノ森", "諏訪ノ森駅"),
    "浜寺公園" to listOf("浜寺公園", "浜寺公園駅"),
    "羽衣" to listOf("羽衣", "羽衣駅"),
    "高石" to listOf("高石", "高石駅"),
    "北助松" to listOf("北助松", "北助松駅"),
    "松ノ浜" to listOf("松ノ浜", "松ノ浜駅"),
    "泉大津" to listOf("泉大津", "泉大津駅"),
    "忠岡" to listOf("忠岡", "忠岡駅"),
    "春木" to listOf("春木", "春木駅"),
    "和泉大宮" to listOf("和泉大宮", "和泉大宮駅"),
    "岸和田" to listOf("岸和田", "岸和田駅"),
    "蛸地蔵" to listOf("蛸地蔵", "蛸地蔵駅"),
    "貝塚" to listOf("貝塚", "貝塚駅"),
    "二色浜" to listOf("二色浜", "二色浜駅"),
    "鶴原" to listOf("鶴原", "鶴原駅"),
    "井原里" to listOf("井原里", "井原里駅"),
    "泉佐野" to listOf("泉佐野", "泉佐野駅", "いずみさの"),
    "羽倉崎" to listOf("羽倉崎", "羽倉崎駅"),
    "吉見ノ里" to listOf("吉見ノ里", "吉見ノ里駅"),
    "岡田浦" to listOf("岡田浦", "岡田浦駅"),
    "樽井" to listOf("樽井", "樽井駅"),
    "尾崎" to listOf("尾崎", "尾崎駅"),
    "鳥取ノ荘" to listOf("鳥取ノ荘", "鳥取ノ荘駅"),
    "箱作" to listOf("箱作", "箱作駅"),
    "淡輪" to listOf("淡輪", "淡輪駅"),
    "みさき公園" to listOf("みさき公園", "みさき公園駅"),
    "孝子" to listOf("孝子", "孝子駅"),
    "和歌山大学前" to listOf("和歌山大学前", "和歌山大学前駅", "和大前", "ふじと台"),
    "紀ノ川" to listOf("紀ノ川", "紀ノ川駅"),
    "和歌山市" to listOf("和歌山市", "和歌山市駅")
).map { (name, aliases) -> TransitStationSuggestion(name, "南海本線", aliases + NankaiMainLineStationReadings.orEmpty(name)) }

/**
 * Each branch station can be matched by its name, by its name plus the station suffix, and by
 * whatever aliases the master gives it. Because normalization strips the suffix, the second alias
 * matches exactly what the name already matches.
 */
private val NankaiBranchLineStationSuggestions = NankaiStationMaster.branchLines
    .map { station ->
        TransitStationSuggestion(
            name = station.name,
            note = station.lineName,
            aliases = listOf(station.name, "${station.name}駅") + station.aliases.toList()
        )
    }

/**
 * Main-line stations come before branch stations, and filtering keeps this order in its results.
 */
private val AllNankaiStationSuggestions = NankaiMainLineStationSuggestions + NankaiBranchLineStationSuggestions

/**
 * Names may overlap across entries: "梅田" is its own station and also an alias of "大阪". A query for
 * it therefore returns both entries, because nothing removes duplicates.
 */
val CommonTransitStations: List<TransitStationSuggestion> = AllNankaiStationSuggestions +
    listOf(
        TransitStationSuggestion("大阪難波", "近鉄・阪神", listOf("なんば", "難波", "大阪難波")),
        TransitStationSuggestion("JR難波", "JR大和路線", listOf("なんば", "難波", "jr難波", "jrなんば")),
        TransitStationSuggestion("JR和歌山", "JR阪和線・きのくに線・和歌山線（直通バスあり）", listOf("和歌山", "和歌山駅", "jr和歌山", "わかやま")),
        TransitStationSuggestion("天王寺", "JR阪和線・大阪環状線・大阪メトロ", listOf("てんのうじ", "天王寺駅")),
        TransitStationSuggestion("大阪", "JR京都線・神戸線・大阪環状線", listOf("おおさか", "大阪駅", "梅田")),
        TransitStationSuggestion("梅田", "大阪メトロ・阪急・阪神", listOf("うめだ", "梅田駅", "大阪梅田")),
        TransitStationSuggestion("鶴橋", "JR大阪環状線・近鉄", listOf("つるはし", "鶴橋駅")),
        TransitStationSuggestion("鳳", "JR阪和線・羽衣線", listOf("おおとり", "鳳駅")),
        TransitStationSuggestion("日根野", "JR阪和線", listOf("ひねの", "日根野駅")),
        TransitStationSuggestion("紀伊", "JR阪和線", listOf("きい", "紀伊駅")),
        TransitStationSuggestion("岩出", "JR和歌山線", listOf("いわで", "岩出駅")),
        TransitStationSuggestion("海南", "JRきのくに線", listOf("かいなん", "海南駅")),
        TransitStationSuggestion("近鉄奈良", "近鉄奈良線", listOf("なら", "きんてつなら")),
        TransitStationSuggestion("京都", "JR京都線・近鉄・地下鉄", listOf("きょうと", "京都駅")),
        TransitStationSuggestion("三ノ宮", "JR神戸線・阪急・阪神", listOf("さんのみや", "三宮"))
    )

/**
 * The first and second lists are separate route sets under one label. The last pair's arrival is
 * written as 24:28, past hour 23, rather than wrapping to 00:28.
 */
val SouthernDown = TransitService(
    listOf(
        "07:28" to "08:13", "07:54" to "08:43", "08:25" to "09:11", "08:53" to "09:39",
        "09:20" to "10:03", "09:55" to "10:38", "10:31" to "11:12",
        "11:01" to "11:43", "11:30" to "12:13", "12:00" to "12:43",
        "12:30" to "13:13", "13:00" to "13:43", "13:30" to "14:13",
        "14:00" to "14:43", "14:30" to "15:13", "15:00" to "15:43",
        "15:30" to "16:13", "16:00" to "16:44", "16:23" to "17:05",
        "16:55" to "17:37", "17:21" to "18:04", "17:50" to "18:33",
        "18:21" to "19:05", "18:51" to "19:36", "19:21" to "20:05",
        "19:51" to "20:38", "20:22" to "21:06", "20:51" to "21:36",
        "21:20" to "22:05", "21:55" to "22:37", "22:21" to "23:02",
        "22:50" to "23:35", "23:10" to "23:55", "23:45" to "24:28"
    ).toTransitRoutes(),
    listOf(
        "07:20" to "08:02", "07:55" to "08:37", "08:25" to "09:08", "08:56" to "09:37",
        "09:20" to "10:04", "09:55" to "10:38", "10:25" to "11:10",
        "10:55" to "11:39", "11:30" to "12:14", "12:00" to "12:43",
        "12:30" to "13:13", "13:00" to "13:43", "13:30" to "14:13",
        "14:00" to "14:43", "14:30" to "15:13", "15:00" to "15:43",
        "15:30" to "16:13", "16:00" to "16:43", "16:30" to "17:13",
        "17:00" to "17:43", "17:30" to "18:13", "18:00" to "18:43",
        "18:31" to "19:13", "19:00" to "19:43", "19:30" to "20:13",
        "20:00" to "20:43", "20:30" to "21:13", "21:00" to "21:43",
        "21:30" to "22:13", "22:00" to "22:43", "22:21" to "23:05",
        "22:55" to "23:38", "23:15" to "23:57", "23:45" to "24:28"
    ).toTransitRoutes(),
    "サザン"
)

val SouthernUp = TransitService(
    listOf(
        "06:10" to "06:54", "06:31" to "07:15", "07:02" to "07:53", "07:35" to "08:23",
        "07:54" to "08:42", "08:36" to "09:22", "09:06" to "09:49",
        "09:36" to "10:20", "10:06" to "10:50", "10:36" to "11:17",
        "11:06" to "11:47", "11:36" to "12:17", "12:06" to "12:47",
        "12:36" to "13:17", "13:06" to "13:47", "13:36" to "14:17",
        "14:06" to "14:47", "14:36" to "15:17", "15:06" to "15:47",
        "15:36" to "16:17", "16:06" to "16:47", "16:36" to "17:18",
        "17:06" to "17:48", "17:36" to "18:18", "18:06" to "18:47",
        "18:36" to "19:18", "19:06" to "19:49", "19:36" to "20:21",
        "20:06" to "20:48", "20:36" to "21:20", "21:06" to "21:47",
        "21:38" to "22:21", "21:56" to "22:37", "22:27" to "23:12"
    ).toTransitRoutes(),
    listOf(
        "06:06" to "06:47", "06:36" to "07:24", "07:06" to "07:48", "07:36" to "08:20",
        "08:06" to "08:47", "08:36" to "09:21", "09:06" to "09:48",
        "09:36" to "10:18", "10:06" to "10:51", "10:36" to "11:17",
        "11:06" to "11:47", "11:36" to "12:17", "12:06" to "12:47",
        "12:36" to "13:17", "13:06" to "13:47", "13:36" to "14:17",
        "14:06" to "14:47", "14:36" to "15:17", "15:06" to "15:47",
        "15:36" to "16:17", "16:06" to "16:47", "16:36" to "17:17",
        "17:06" to "17:47", "17:36" to "18:17", "18:06" to "18:47",
        "18:36" to "19:17", "19:06" to "19:47", "19:36" to "20:17",
        "20:06" to "20:47", "20:36" to "21:17", "21:06" to "21:47",
        "21:36" to "22:17", "22:06" to "22:47", "22:33" to "23:16"
    ).toTransitRoutes(),
    "サザン"
)

/**
 * The second route list is empty, so this service has entries in the first slot only.
 */
val CampusBusWeekday = TransitService(
    listOf(
        "08:06" to "08:10", "08:18" to "08:22", "08:49" to "08:53", "08:56" to "09:00",
        "09:32" to "09:36", "09:44" to "09:48", "10:09" to "10:13",
        "10:31" to "10:35", "10:42" to "10:46"
    ).toTransitRoutes(),
    emptyList(),
    "78 和歌山大学"
)

/**
 * The two lists have different lengths, 26 and 20 pairs, so the slots need not line up trip by
 * trip.
 */
val CampusReturnBus = TransitService(
    listOf(
        "07:16" to "07:22", "07:56" to "08:02", "08:30" to "08:36", "08:43" to "08:49",
        "09:00" to "09:06", "09:06" to "09:12", "09:33" to "09:39",
        "09:58" to "10:04", "10:10" to "10:16", "10:33" to "10:39",
        "10:42" to "10:48", "11:17" to "11:23", "11:54" to "12:00",
        "12:25" to "12:31", "12:50" to "12:56", "13:24" to "13:30",
        "13:54" to "14:00", "14:24" to "14:30", "14:49" to "14:55",
        "15:24" to "15:30", "15:54" to "16:00", "16:23" to "16:29",
        "16:34" to "16:40", "16:54" to "17:00", "17:24" to "17:30",
        "17:49" to "17:55"
    ).toTransitRoutes(),
    listOf(
        "08:06" to "08:12", "08:56" to "09:02", "09:14" to "09:20", "09:47" to "09:53",
        "10:22" to "10:28", "10:50" to "10:56", "11:23" to "11:29",
        "11:50" to "11:56", "12:23" to "12:29", "12:51" to "12:57",
        "13:24" to "13:30", "13:51" to "13:57", "14:24" to "14:30",
        "14:51" to "14:57", "15:24" to "15:30", "15:51" to "15:57",
        "16:24" to "16:30", "16:50" to "16:56", "17:23" to "17:29",
        "17:50" to "17:56"
    ).toTransitRoutes(),
    "大学→駅バス"
)

/**
 * Returns an empty list instead of null for a missing key, so alias lists can be concatenated
 * without null checks.
 */
fun Map<String, List<String>>.orEmpty(key: String): List<String> = this[key] ?: emptyList()

/**
 * Returns matches in candidate order without removing duplicates, or an empty list for a blank
 * query. For example, "難波" matches all three stations whose name or alias contains it.
 */
fun transitStationSuggestions(query: String, nankaiOnly: Boolean = false): List<TransitStationSuggestion> {
    // Normalizing the query the same way as the names lets "ナンバ駅" match the alias "なんば".
    val normalizedQuery = normalizeTransitStationQuery(query)
    // A blank query is rejected before filtering, because an empty string is contained in every
    // name and would match every station.
    if (normalizedQuery.isBlank()) return emptyList()

    // With the flag set, stations on other lines are left out of the candidates.
    val candidates = if (nankaiOnly) AllNankaiStationSuggestions else CommonTransitStations

    // Names and aliases are normalized again on every call, so each query costs one normalization
    // per alias.
    return candidates.filter { station ->
        normalizeTransitStationQuery(station.name).contains(normalizedQuery) ||
            station.aliases.any {
                // The reverse test lets longer input match a shorter alias. For example, "なんばから"
                // contains "なんば" and still finds the station.
                normalizeTransitStationQuery(it).contains(normalizedQuery) ||
                    normalizedQuery.contains(normalizeTransitStationQuery(it))
            }
    }
}

/**
 * Removes every "駅" anywhere in the text, not only at the end, and then removes full-width and
 * ordinary whitespace. For example, "ワダイマエ 駅" becomes "わだいまえ".
 */
fun normalizeTransitStationQuery(value: String): String {
    // Kana are converted before lowercasing, and the lowercasing affects only Latin letters, so
    // "JR難波" and "jr難波" normalize to the same key.
    return katakanaToHiragana(
        value.replace("駅", "")
            .replace("\u3000", "")
            .replace(Regex("\\s+"), "")
    ).lowercase(Locale.JAPAN).trim()
}

// Shifts katakana (ァ..ヶ) down to the matching hiragana code points.
private fun katakanaToHiragana(value: String): String {
    // Characters outside the range, such as the long-vowel mark and half-width katakana, pass
    // through unchanged.
    return value.map { char ->
        if (char.code in 0x30A1..0x30F6) (char.code - 0x60).toChar() else char
    }.joinToString("")
}

/**
 * Pads only the hour to two digits: "7:05" becomes "07:05" and "7:5" becomes "07:5".
 */
fun String.padClockText(): String {
    val parts = split(":")
    // Input without exactly one colon, such as "7" or "07:05:00", is returned unchanged.
    if (parts.size != 2) return this
    return "${parts[0].padStart(2, '0')}:${parts[1]}"
}
