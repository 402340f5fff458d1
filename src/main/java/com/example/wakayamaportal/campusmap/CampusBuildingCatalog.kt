/*
 * Maps free-text room and location strings, typed by a user or taken from timetable entries, onto
 * campus buildings, and builds map search suggestions. normalizeQuery first turns every input into
 * a canonical form. resolveClassroom then tests that form against the ordered rule table and adds
 * a floor from extractFloor. resolveTodayTargetClass and extractUpcomingClassShortcuts pass
 * schedule entries through resolveClassroom. searchSuggestions merges shortcuts, fixed spots, a
 * direct building match and keyword hits, using one shared seen-set for de-duplication and one
 * limit. The only state is a set of immutable lookup tables.
 */
package com.example.wakayamaportal.campusmap

import com.example.wakayamaportal.hub.HubScheduleDay
import com.example.wakayamaportal.hub.HubScheduleEntry
import com.example.wakayamaportal.hub.endMinutes
import com.example.wakayamaportal.hub.filterDisplayScheduleEntries
import com.example.wakayamaportal.hub.isHolidayScheduleEntry
import com.example.wakayamaportal.hub.startMinutes

/**
 * 和歌山大学キャンパスの教室/建物判定カタログ。
 * ・全角英数の正規化
 * ・フロア番号の抽出
 * ・授業コマの教室判定
 * ・オートコンプリート候補生成
 */
object CampusBuildingCatalog {

    /**
     * The regex is tested against the normalized query. The id serves as the de-duplication key in
     * searchSuggestions, the code is shown as the badge, and the keywords are used only for
     * suggestion text matching.
     */
    private data class Rule(
        val regex: Regex,
        val id: String,
        val code: String,
        val name: String,
        val subtitle: String,
        val keywords: List<String>
    )

    /**
     * Order matters, because resolveClassroom returns the first rule whose regex matches. Every
     * pattern is anchored with ^, so only the start of the query counts. For example, "E101"
     * matches E1 followed by the digit 0 in the first rule, so it resolves to e1 before the W2
     * rule's E\d{3} is ever tried.
     */
    private val rules = listOf(
        Rule(Regex("^(?:E1[- ]?\\d|E1棟|東1|基礎教育|G\\d{3}|キャリアセンター|社会インフォ)"),
            "e1","E1","東1号館","旧 基礎教育棟・キャリアセンター・E1教室",
            listOf("東1号館","E1","基礎教育棟","社会インフォマティクス","キャリアセンター","G棟")),
        Rule(Regex("^(?:E2[- ]?\\d|東2|L\\d{3}|L棟)"),
            "e2","E2","東2号館","旧 教育学部講義棟・L棟",
            listOf("東2号館","E2","L棟","教育学部")),
        Rule(Regex("^(?:E3[- ]?\\d|東3|教育学部本館|教職大学院)"),
            "e3","E3","東3号館","旧 教育学部本館・Kii-Plus",
            listOf("東3号館","E3","教育学部本館","教職大学院")),
        Rule(Regex("^(?:E4[- ]?\\d|東4|教育実践)"),
            "e4","E4","東4号館","教育実践総合センター",
            listOf("東4号館","E4","教育実践")),
        Rule(Regex("^(?:E5[- ]?\\d|東5|音美技|音楽|美術)"),
            "e5","E5","東5号館","旧 教育学部 音・美・技棟",
            listOf("東5号館","E5","音美技","音楽","美術")),
        Rule(Regex("^(?:W1[- ]?\\d|西1|第[12]講義室)"),
            "w1","W1","西1号館","旧 経済学部南棟・第1/第2講義室",
            listOf("西1号館","W1","経済学部南棟","第1講義室","第2講義室")),
        Rule(Regex("^(?:W2[- ]?\\d|西2|E\\d{3}|E棟)"),
            "w2","W2","西2号館","旧 経済学部講義棟・E棟",
            listOf("西2号館","W2","E棟","経済学部","観光学部")),
        Rule(Regex("^(?:W3[- ]?\\d|西3|経済学部本館)"),
            "w3","W3","西3号館","旧 経済学部本館・経済キャリア支援",
            listOf("西3号館","W3","経済学部本館")),
        Rule(Regex("^(?:W4[- ]?\\d|西4|T\\d{3}|観光学部)"),
            "w4","W4","西4号館","旧 観光学部棟",
            listOf("西4号館","W4","観光学部")),
        Rule(Regex("^(?:W5[- ]?\\d|西5|図書館|附属図書館|学生センター|学術情報|デイリー|ヤマザキ|コンビニ|PC演習)"),
            "w5","W5","西5号館（図書館・学生センター）","附属図書館・学生センター・デイリー売店・PC演習室",
            listOf("西5号館","W5","附属図書館","図書館","学生センター","学術情報センター",
                "証明書","デイリーヤマザキ","デイリー","コンビニ","グループ学習室")),
        Rule(Regex("^(?:N1[- ]?\\d|北1|A[-]?\\d{3}|A棟|シス工A|システム工学部A)"),
            "n1","N1","北1号館","旧 システム工学部A棟・A101〜A816",
            listOf("北1号館","N1","システム工学部A棟","シス工A","A棟","A101")),
        Rule(Regex("^(?:N2[- ]?\\d|北2|クリエ|総合研究)"),
            "n2","N2","北2号館","旧 総合研究棟・クリエ",
            listOf("北2号館","N2","クリエ","総合研究棟")),
        Rule(Regex("^(?:N3[- ]?\\d|北3|B[-]?\\d{3}|B棟|シス工B|システム工学部B)"),
            "n3","N3","北3号館","旧 システム工学部B棟・B101〜B620",
            listOf("北3号館","N3","システム工学部B棟","シス工B","B棟","B101")),
        Rule(Regex("^(?:N4[- ]?\\d|北4|産学連携|イノベーション)"),
            "n4","N4","北4号館","産学連携イノベーションセンター",
            listOf("北4号館","N4","産学連携")),
        Rule(Regex("^(?:S1|S4|南1|本部|事務局|保健センター)"),
            "s1","S1","南1号館（本部共通棟）","事務局・保健センター・正門バス停すぐ",
            listOf("南1号館","S1","本部共通棟","保健センター","事務局")),
        Rule(Regex("^(?:GENKI|ゲンキ|フルール|ふれあい)"),
            "fureai","GENKI","ふれあい会館","GENKI食堂・カフェ フルール",
            listOf("ふれあい会館","GENKI食堂","フルール","食堂")),
        Rule(Regex("^(?:大学会館|第一食堂|第二食堂|生協|購買|売店|ATM|ゆうちょ|紀陽|ポスト|郵便)"),
            "kaikan","会館","大学会館","生協売店・第一/第二食堂・ATM・郵便ポスト",
            listOf("大学会館","生協","売店","第一食堂","第二食堂","ATM","ゆうちょ","紀陽銀行","郵便ポスト","ポスト")),
        Rule(Regex("^(?:体育館|武道場|アリーナ)"),
            "gym","体育","体育館","メインアリーナ・武道場",
            listOf("体育館","武道場")),
        Rule(Regex("^(?:パラボラ|宇宙)"),
            "dish","宇宙","12mパラボラアンテナ","宇宙教育研究所",
            listOf("12mパラボラアンテナ","宇宙教育研究所")),
        Rule(Regex("^(?:弓道)"),
            "kyudo","弓道","弓道場","体育・課外活動エリア",
            listOf("弓道場")),
        Rule(Regex("^(?:トレ|ジム)"),
            "training","トレ","トレーニングルーム","体育館東側",
            listOf("トレーニングルーム")),
        Rule(Regex("^(?:栄谷会館)"),
            "sakaedani","栄谷","栄谷会館","交流・会議施設",
            listOf("栄谷会館")),
        Rule(Regex("^(?:紀雲寮)"),
            "kiun_a","紀雲A","紀雲寮A棟","学生寮",
            listOf("紀雲寮"))
    )

    /**
     * Each marker is checked case-insensitively as a substring of title plus location; a single
     * hit removes the entry from today's targets.
     */
    private val onlineMarkers = listOf("オンライン","オンデマンド","遠隔","Zoom","Teams","Moodle")

    /**
     * Turns a katakana long-vowel mark between ASCII letters or digits into a hyphen, so "E1ー101"
     * becomes "E1-101". It runs after uppercasing, which lets [A-Z] also cover lowercase input.
     */
    private val asciiChoonpuDashRegex = Regex("([A-Z0-9])ー([A-Z0-9])")
    /**
     * A three-digit room number whose first digit (1–8) is the floor, preceded by the start of the
     * text, a hyphen or a letter, and not followed by another digit. "A316" gives 3, and "E1-205"
     * gives 2, because "1-2" fails the two-digit tail.
     */
    private val floorThreeDigitsRegex = Regex("(?:^|[-A-Z])([1-8])\\d{2}(?:$|\\D)")
    /**
     * Fallback form for an explicit floor such as "3F" or "3階".
     */
    private val floorExplicitRegex = Regex("([1-8])(?:F|階)")

    /**
     * Full-width Latin letters and digits are shifted down by 0xFEE0 to ASCII, so 'Ａ' U+FF21
     * becomes 'A' U+0041. Dash variants become '-', and all whitespace, not just the ends, is
     * dropped. For example, "ｅ１ー１０１" becomes "e1ー101", then "E1ー101" after uppercasing, then
     * "E1-101".
     */
    fun normalizeQuery(raw: String): String {
        val sb = StringBuilder(raw.length)
        raw.trim().forEach { c ->
            val mapped = when (c) {
                in 'Ａ'..'Ｚ' -> (c.code - 0xFEE0).toChar()
                in 'ａ'..'ｚ' -> (c.code - 0xFEE0).toChar()
                in '０'..'９' -> (c.code - 0xFEE0).toChar()
                '‐', '‑', '‒', '–', '—', '－' -> '-'
                else -> if (c.isWhitespace()) return@forEach else c
            }
            sb.append(mapped)
        }
        val normalized = sb.toString().uppercase()
        return normalized.replace(asciiChoonpuDashRegex) { match ->
            "${match.groupValues[1]}-${match.groupValues[2]}"
        }
    }

    /**
     * Returns null for blank input. The floor comes from the normalized text, while the match
     * keeps the trimmed original text for display.
     */
    fun resolveClassroom(rawQuery: String): CampusClassroomMatch? {
        val trimmed = rawQuery.trim()
        if (trimmed.isEmpty()) return null
        val norm = normalizeQuery(trimmed)
        val floor = extractFloor(norm)
        for (rule in rules) {
            if (rule.regex.containsMatchIn(norm)) {
                return CampusClassroomMatch(rule.id, rule.code, rule.name, floor, trimmed)
            }
        }
        return null
    }

    /**
     * Schedule entries pass through display filtering and holiday exclusion. Entries are then
     * skipped when the title or location names an online marker, the location matches no rule, or
     * there is no start time. A class still in progress takes priority over the next upcoming one.
     */
    fun resolveTodayTargetClass(
        todayEntries: List<HubScheduleEntry>,
        nowMinutesOfDay: Int
    ): TodayClassTarget? {
        val displayEntries = todayEntries.filterDisplayScheduleEntries()
            .filter { !it.isHolidayScheduleEntry() }
        val candidates = buildList {
            for (entry in displayEntries) {
                val joined = "${entry.title} ${entry.location}"
                if (onlineMarkers.any { joined.contains(it, ignoreCase = true) }) continue
                val match = resolveClassroom(entry.location) ?: continue
                val start = entry.startMinutes() ?: continue
                // A missing end time is taken as a 90-minute slot, so a class starting at 540 ends
                // at 630.
                val end = entry.endMinutes() ?: (start + 90)
                add(Triple(entry, match, start to end))
            }
        }.sortedBy { it.third.first }

        // The end is exclusive: at now=630, a 540–630 class no longer counts as in progress, so
        // the search falls through to upcoming classes.
        candidates.firstOrNull { (_, _, span) ->
            nowMinutesOfDay < span.second && span.first <= nowMinutesOfDay
        }?.let { (entry, match, span) ->
            return TodayClassTarget(
                entry = entry,
                match = match,
                status = TodayClassStatus.IN_PROGRESS,
                startMinutes = span.first,
                endMinutes = span.second,
                minutesUntilStart = 0,
                minutesUntilEnd = (span.second - nowMinutesOfDay).coerceAtLeast(0)
            )
        }

        // Reached only when nothing is in progress. For a class starting at 640 with now=630,
        // minutesUntilStart is 10.
        candidates.firstOrNull { (_, _, span) ->
            nowMinutesOfDay < span.first
        }?.let { (entry, match, span) ->
            return TodayClassTarget(
                entry = entry,
                match = match,
                status = TodayClassStatus.UPCOMING,
                startMinutes = span.first,
                endMinutes = span.second,
                minutesUntilStart = (span.first - nowMinutesOfDay).coerceAtLeast(0),
                minutesUntilEnd = (span.second - nowMinutesOfDay).coerceAtLeast(0)
            )
        }

        return null
    }

    /**
     * With an empty query, every class shortcut is added first, then defaults fill up to the
     * limit. Otherwise spots, the direct building match and rule keyword hits are added in that
     * order. Seen keys carry a source prefix, and "bldg:" is shared so that a building found by
     * regex is not listed again by the keyword scan.
     */
    fun searchSuggestions(
        rawQuery: String,
        upcoming: List<CampusClassShortcut>,
        limit: Int = 6
    ): List<CampusSearchSuggestion> {
        val query = rawQuery.trim()
        val results = mutableListOf<CampusSearchSuggestion>()
        val seen = mutableSetOf<String>()

        if (query.isEmpty()) {
            upcoming.forEach { item ->
                if (seen.add("class:${item.query}")) {
                    // Produces an empty label when the floor is unknown.
                    val floorLabel = item.match.floor?.let { "・${it}階" }.orEmpty()
                    results.add(
                        CampusSearchSuggestion(
                            query = item.query,
                            title = item.label,
                            subtitle = "${item.match.buildingName}$floorLabel",
                            badge = "授業"
                        )
                    )
                }
            }
            for (suggestion in defaultBuildingSuggestions) {
                if (results.size >= limit) break
                if (seen.add("def:${suggestion.query}")) {
                    results.add(suggestion)
                }
            }
            // Shortcuts are not capped inside the loop, so take(limit) can cut them here.
            return results.take(limit)
        }

        val normalizedQuery = normalizeQuery(query)
        for (spot in spotSuggestions) {
            if (results.size >= limit) break
            // Every field is normalized and joined with "|", and the normalized query must appear
            // as a substring of that text.
            val blob = buildList {
                add(spot.query)
                add(spot.title)
                add(spot.subtitle)
                addAll(spot.keywords)
            }.joinToString("|") { normalizeQuery(it) }
            if (blob.contains(normalizedQuery) && seen.add("spot:${spot.query}")) {
                results.add(
                    CampusSearchSuggestion(
                        query = spot.query,
                        title = spot.title,
                        subtitle = spot.subtitle,
                        badge = spot.badge
                    )
                )
            }
        }

        // The regex match uses the raw trimmed query in its title. For example, "A316" hits the N1
        // rule with floor 3, giving "A316 → N1・北1号館 3階".
        resolveClassroom(query)?.let { match ->
            if (results.size < limit && seen.add("bldg:${match.buildingId}")) {
                val floorLabel = match.floor?.let { " ${it}階" }.orEmpty()
                // Codes such as "N1" or "W5" get a code prefix, while codes like "会館" show the
                // name only.
                val title = if (match.buildingCode.matches(Regex("^[NEWS]\\d+$")))
                    "${match.buildingCode}・${match.buildingName}"
                else match.buildingName
                results.add(
                    CampusSearchSuggestion(
                        query = query,
                        title = "$query → $title$floorLabel",
                        subtitle = "該当棟へ移動して徒歩ルートを表示",
                        badge = match.buildingCode
                    )
                )
            }
        }

        // Keyword fallback over all rules; any building already added through the direct match is
        // skipped.
        for (entry in rules) {
            if (results.size >= limit) break
            val exactSeen = seen.contains("bldg:${entry.id}")
            if (exactSeen) continue
            val fields = buildList {
                add(entry.code)
                add(entry.name)
                add(entry.subtitle)
                addAll(entry.keywords)
            }
            val matched = fields.joinToString("|") { normalizeQuery(it) }.contains(normalizedQuery)
            if (matched) {
                seen.add("bldg:${entry.id}")
                results.add(
                    CampusSearchSuggestion(
                        query = entry.name,
                        title = if (entry.code.matches(Regex("^[NEWS]\\d+$"))) "${entry.code}・${entry.name}" else entry.name,
                        subtitle = entry.subtitle,
                        badge = entry.code
                    )
                )
            }
        }

        return results.take(limit)
    }

    /**
     * Walks the days and their entries in list order and keeps the first locations that resolve to
     * a building. The labeled break stops both loops once the limit is reached.
     */
    fun extractUpcomingClassShortcuts(
        days: List<HubScheduleDay>,
        limit: Int = 4
    ): List<CampusClassShortcut> {
        val seen = mutableSetOf<String>()
        val result = mutableListOf<CampusClassShortcut>()
        days@ for (day in days) {
            for (entry in day.entries) {
                val loc = entry.location.trim()
                if (loc.isEmpty()) continue
                val match = resolveClassroom(loc) ?: continue
                // The key combines the building with the normalized location, so "A316" and "Ａ３１６"
                // collapse into one shortcut.
                val key = "${match.buildingId}:${normalizeQuery(loc)}"
                if (!seen.add(key)) continue
                val floorLabel = match.floor?.let { "・${it}F" }.orEmpty()
                // The title is cut to 8 characters for the label. When the title is blank, the
                // building code and floor are shown instead.
                val shortName = entry.title.trim().take(8)
                val label = if (shortName.isNotBlank()) "$loc ($shortName)" else "${loc} (${match.buildingCode}${floorLabel})"
                result.add(CampusClassShortcut(query = loc, label = label, match = match))
                if (result.size >= limit) break@days
            }
        }
        return result
    }

    /**
     * Tries the three-digit room form before the explicit F/階 form and returns null when neither
     * matches.
     */
    private fun extractFloor(norm: String): Int? {
        val from3DigitsNoHyphen = floorThreeDigitsRegex.find(norm)?.groupValues?.getOrNull(1)?.toIntOrNull()
        if (from3DigitsNoHyphen != null) return from3DigitsNoHyphen

        val fromExplicit = floorExplicitRegex.find(norm)?.groupValues?.getOrNull(1)?.toIntOrNull()
        if (fromExplicit != null) return fromExplicit

        return null
    }

    private data class SpotSuggestionRule(
        val query: String,
        val title: String,
        val subtitle: String,
        val badge: String,
        val keywords: List<String>
    )

    /**
     * Fixed landmarks that are matched only by text in searchSuggestions and are never tried by
     * resolveClassroom.
     */
    private val spotSuggestions = listOf(
        SpotSuggestionRule(
            query = "和歌山大学前駅",
            title = "和歌山大学前駅（徒歩ルート・労力比較）",
            subtitle = "大学⇔駅の複数ルート・所要時間・上り坂・労力を比較",
            badge = "駅徒歩",
            keywords = listOf("和歌山大学前駅", "和歌山大学前", "駅", "駅へ", "駅徒歩", "労力", "イオンモール", "イオン", "南海")
        ),
        SpotSuggestionRule(
            query = "正門",
            title = "正門（和歌山大学バス停側）",
            subtitle = "正門を出発地にしてキャンパスマップを表示",
            badge = "門",
            keywords = listOf("正門", "門", "バス停")
        ),
        SpotSuggestionRule(
            query = "西門",
            title = "西門（大学門前バス停側）",
            subtitle = "西門を出発地にしてキャンパスマップを表示",
            badge = "門",
            keywords = listOf("西門", "門", "大学門前")
        ),
        SpotSuggestionRule(
            query = "北門",
            title = "北門（ふじと台高台・北エリア側）",
            subtitle = "北門を出発地にしてキャンパスマップを表示",
            badge = "門",
            keywords = listOf("北門", "門", "ふじと台")
        )
    )

    /**
     * Shown only when the query is empty, after the class shortcuts and until the limit is
     * reached.
     */
    private val defaultBuildingSuggestions = listOf(
        CampusSearchSuggestion("和歌山大学前駅", "和歌山大学前駅（徒歩ルート・労力比較）", "大学⇔駅の複数ルート・時間・上り坂を比較", "駅徒歩"),
        CampusSearchSuggestion("東1号館", "E1・東1号館（旧 基礎教育棟）", "E1-101〜307・キャリアセンター", "E1"),
        CampusSearchSuggestion("北1号館", "N1・北1号館（旧 シス工A棟）", "A101〜A816", "N1"),
        CampusSearchSuggestion("西1号館", "W1・西1号館（旧 経済学部南棟）", "第1・第2講義室", "W1"),
        CampusSearchSuggestion("図書館", "W5・西5号館（附属図書館）", "図書館・学生センター・デイリー売店", "W5"),
        CampusSearchSuggestion("正門", "正門（和歌山大学バス停側）", "門・バス停を出発地に設定", "門")
    )
}
