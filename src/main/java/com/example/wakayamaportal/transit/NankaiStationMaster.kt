/*
 * Holds a fixed catalogue of Nankai stations, split into an ordered main line and branch-line
 * stations tagged with a line ID, and resolves free-typed station names against it. Every lookup
 * passes through normalize, and the byName and branchByName tables are keyed on normalized names
 * and aliases, with main-line matches checked before branch matches. stationSuggestions emits
 * endpoints of the form "local-nankai-main:CODE" or "local-nankai-lineN:NAME", and
 * lineNameForEndpoint and the selection checks read those prefixes back.
 */
package com.example.wakayamaportal.transit

object NankaiStationMaster {

    /**
     * Counter consumed by station() while mainLine is built, so it must be declared before
     * mainLine to start at 0.
     */
    private var mainLineOrder = 0

    /**
     * Each entry's order follows list position, not the code digits: NK01 gets 0, NK30 gets 27 and
     * NK33 gets 28, because codes skip numbers. Because normalize does not fold bracket width,
     * full- and half-width bracket forms are listed as separate aliases.
     */
    val mainLine = listOf(
        station("NK01", "なんば", setOf("難波", "南海難波", "南海なんば"), true),
        station("NK03", "新今宮", interchange = true),
        station("NK05", "天下茶屋", interchange = true),
        station("NK06", "岸里玉出", interchange = true),
        station("NK07", "粉浜"),
        station("NK08", "住吉大社"),
        station("NK09", "住ノ江"),
        station("NK10", "七道"),
        station("NK11", "堺", interchange = true),
        station("NK12", "湊"),
        station("NK13", "石津川"),
        station("NK14", "諏訪ノ森"),
        station("NK15", "浜寺公園"),
        station("NK16", "羽衣", interchange = true),
        station("NK17", "高石"),
        station("NK18", "北助松"),
        station("NK19", "松ノ浜"),
        station("NK20", "泉大津"),
        station("NK21", "忠岡"),
        station("NK22", "春木"),
        station("NK23", "和泉大宮"),
        station("NK24", "岸和田"),
        station("NK25", "蛸地蔵"),
        station("NK26", "貝塚", interchange = true),
        station("NK27", "二色浜"),
        station("NK28", "鶴原"),
        station("NK29", "井原里"),
        station("NK30", "泉佐野", interchange = true),
        station("NK33", "羽倉崎"),
        station("NK34", "吉見ノ里"),
        station("NK35", "岡田浦"),
        station("NK36", "樽井"),
        station("NK37", "尾崎"),
        station("NK38", "鳥取ノ荘"),
        station("NK39", "箱作"),
        station("NK40", "淡輪"),
        station("NK41", "みさき公園", interchange = true),
        station("NK42", "孝子"),
        station(
            "NK43",
            "和歌山大学前",
            setOf("和歌山大学前（ふじと台）", "和歌山大学前(ふじと台)", "和大前", "ふじと台"),
            true,
        ),
        station("NK44", "紀ノ川", interchange = true),
        station("NK45", "和歌山市", setOf("南海和歌山市"), true),
    )

    /**
     * The first argument is the line ID that lineNameForEndpoint parses back out of
     * "local-nankai-lineN" endpoints; 1 is not used here because nankaiLineId reserves it for the
     * main line.
     */
    val branchLines = listOf(
        // 高野線
        branch(2, "南海高野線", "今宮戎"),
        branch(2, "南海高野線", "萩ノ茶屋"),
        branch(2, "南海高野線", "帝塚山"),
        branch(2, "南海高野線", "住吉東"),
        branch(2, "南海高野線", "沢ノ町"),
        branch(2, "南海高野線", "我孫子前"),
        branch(2, "南海高野線", "浅香山"),
        branch(2, "南海高野線", "堺東"),
        branch(2, "南海高野線", "三国ヶ丘", setOf("三国ケ丘")),
        branch(2, "南海高野線", "百舌鳥八幡"),
        branch(2, "南海高野線", "中百舌鳥", setOf("なかもず")),
        branch(2, "南海高野線", "白鷺"),
        branch(2, "南海高野線", "初芝"),
        branch(2, "南海高野線", "萩原天神"),
        branch(2, "南海高野線", "北野田"),
        branch(2, "南海高野線", "狭山"),
        branch(2, "南海高野線", "大阪狭山市"),
        branch(2, "南海高野線", "金剛"),
        branch(2, "南海高野線", "滝谷"),
        branch(2, "南海高野線", "千代田"),
        branch(2, "南海高野線", "河内長野"),
        branch(2, "南海高野線", "三日市町"),
        branch(2, "南海高野線", "美加の台"),
        branch(2, "南海高野線", "千早口"),
        branch(2, "南海高野線", "天見"),
        branch(2, "南海高野線", "紀見峠"),
        branch(2, "南海高野線", "林間田園都市"),
        branch(2, "南海高野線", "御幸辻"),
        branch(2, "南海高野線", "橋本"),
        branch(2, "南海高野線", "紀伊清水"),
        branch(2, "南海高野線", "学文路"),
        branch(2, "南海高野線", "九度山"),
        branch(2, "南海高野線", "高野下"),
        branch(2, "南海高野線", "下古沢"),
        branch(2, "南海高野線", "上古沢"),
        branch(2, "南海高野線", "紀伊細川"),
        branch(2, "南海高野線", "紀伊神谷"),
        branch(2, "南海高野線", "極楽橋"),
        // 空港線
        branch(3, "南海空港線", "りんくうタウン"),
        branch(3, "南海空港線", "関西空港", setOf("関空")),
        // 泉北線
        branch(4, "南海泉北線", "深井"),
        branch(4, "南海泉北線", "泉ヶ丘", setOf("泉ケ丘")),
        branch(4, "南海泉北線", "栂・美木多", setOf("栂美木多")),
        branch(4, "南海泉北線", "光明池"),
        branch(4, "南海泉北線", "和泉中央"),
        // 高師浜線
        branch(5, "南海高師浜線", "伽羅橋"),
        branch(5, "南海高師浜線", "高師浜"),
        // 多奈川線
        branch(6, "南海多奈川線", "深日町"),
        branch(6, "南海多奈川線", "深日港"),
        branch(6, "南海多奈川線", "多奈川"),
        // 加太線
        branch(7, "南海加太線", "東松江"),
        branch(7, "南海加太線", "中松江"),
        branch(7, "南海加太線", "八幡前"),
        branch(7, "南海加太線", "西ノ庄"),
        branch(7, "南海加太線", "二里ヶ浜", setOf("二里ケ浜")),
        branch(7, "南海加太線", "磯ノ浦"),
        branch(7, "南海加太線", "加太"),
        // 和歌山港線
        branch(8, "南海和歌山港線", "和歌山港"),
        // 汐見橋線
        branch(9, "南海汐見橋線", "汐見橋"),
        branch(9, "南海汐見橋線", "芦原町"),
        branch(9, "南海汐見橋線", "木津川"),
        branch(9, "南海汐見橋線", "津守"),
        branch(9, "南海汐見橋線", "西天下茶屋"),
    )

    /**
     * Display names of the main-line stations flagged as interchanges, kept in main-line order.
     */
    val transitInterchanges = mainLine.filter { it.interchange }.map { it.name }

    // 正規化した駅名・別名から駅を引く表
    private val byName: Map<String, NankaiStation> = buildMap {
        // A later put on the same normalized key replaces the earlier one, so the last station
        // registered under a shared name or alias wins.
        for (station in mainLine) {
            put(normalize(station.name), station)
            for (alias in station.aliases) {
                put(normalize(alias), station)
            }
        }
    }

    /**
     * Same construction as byName, kept separate so main-line and branch lookups can be given
     * different priority by callers.
     */
    private val branchByName: Map<String, NankaiBranchStation> = buildMap {
        for (station in branchLines) {
            put(normalize(station.name), station)
            for (alias in station.aliases) {
                put(normalize(alias), station)
            }
        }
    }

    /**
     * Except for 羽衣, the input is returned exactly as passed, not canonicalized: "堺駅" yields
     * ["堺駅"], while "羽衣駅" resolves to 羽衣 and yields both names.
     */
    fun connectorStationNames(nankaiStation: String): List<String> {
        val station = find(nankaiStation)
        return if (station?.name == "羽衣") {
            // 羽衣は東羽衣も接続先の候補に含める
            listOf("東羽衣", "羽衣")
        } else {
            listOf(nankaiStation)
        }
    }

    /**
     * Example: " なんば駅" normalizes to "なんば" and returns NK01.
     */
    fun find(value: String): NankaiStation? = byName[normalize(value)]

    fun findBranch(value: String): NankaiBranchStation? = branchByName[normalize(value)]

    fun isMainLineStation(value: String): Boolean = find(value) != null

    fun isNankaiStation(value: String): Boolean = find(value) != null || findBranch(value) != null

    /** 本線は1、支線は各線区ID、南海の駅でなければnull。 */
    fun nankaiLineId(value: String): Int? = when {
        find(value) != null -> 1
        // Main line is checked first, so a name present in both tables reports 1; "関空" reaches
        // this branch and returns 3.
        findBranch(value) != null -> findBranch(value)?.lineId
        else -> null
    }

    /**
     * For a non-Nankai name the normalized input comes back, so "大阪駅" returns "大阪" rather than
     * null.
     */
    fun canonicalNankaiName(value: String): String = find(value)?.name
        ?: findBranch(value)?.name
        ?: normalize(value)

    /**
     * Returns null only for endpoints that are neither local Nankai endpoints nor carry "nankai"
     * in the part before the first colon.
     */
    fun lineNameForEndpoint(endpoint: String, stationName: String): String? {
        return when {
            endpoint.startsWith("local-nankai-main:") -> "南海本線"
            endpoint.startsWith("local-nankai-line") -> {
                // "local-nankai-line3:関西空港" leaves "3:関西空港", then "3", then 3, giving 南海空港線; an
                // unparseable or unknown ID falls back to 南海電鉄.
                val lineId = endpoint.removePrefix("local-nankai-line").substringBefore(":").toIntOrNull()
                branchLines.firstOrNull { it.lineId == lineId }?.lineName ?: "南海電鉄"
            }
            // Other Nankai endpoints carry no line information, so the line is inferred from the
            // station name, branch table first.
            endpoint.substringBefore(":").contains("nankai", ignoreCase = true) -> {
                findBranch(stationName)?.lineName ?: if (find(stationName) != null) "南海本線" else "南海電鉄"
            }
            else -> null
        }
    }

    /**
     * Matching is by substring of the normalized name or any alias; results list all main-line
     * matches before any branch match.
     */
    fun stationSuggestions(query: String): List<TransitStationOption> {
        val normalizedQuery = normalize(query)
        // Without this guard an empty query would be contained in every name and return the whole
        // catalogue.
        if (normalizedQuery.isBlank()) return emptyList()
        // Exact name matches sort first, then main-line order: "和歌山" gives 和歌山大学前 then 和歌山市, while
        // "和歌山市駅" puts 和歌山市 first. An alias hit such as "和大前" never counts as exact.
        val mainLineOptions = mainLine
            .filter {
                normalize(it.name).contains(normalizedQuery) ||
                    it.aliases.any { alias -> normalize(alias).contains(normalizedQuery) }
            }
            .sortedWith(
                compareByDescending<NankaiStation> { normalize(it.name) == normalizedQuery }
                    .thenBy { it.order },
            )
            .map {
                TransitStationOption(
                    it.name,
                    "南海本線",
                    "local-nankai-main:${it.code}",
                )
            }
        // Within branch matches, ties are broken by line ID and then by shorter name.
        val branchOptions = branchLines
            .filter {
                normalize(it.name).contains(normalizedQuery) ||
                    it.aliases.any { alias -> normalize(alias).contains(normalizedQuery) }
            }
            .sortedWith(
                compareByDescending<NankaiBranchStation> { normalize(it.name) == normalizedQuery }
                    .thenBy { it.lineId }
                    .thenBy { it.name.length },
            )
            .map {
                TransitStationOption(
                    it.name,
                    it.lineName,
                    "local-nankai-line${it.lineId}:${it.name}",
                )
            }
        return mainLineOptions + branchOptions
    }

    /**
     * Names that do not resolve to a main-line station are rejected outright; otherwise any one of
     * the three conditions suffices.
     */
    fun isMainLineSelection(name: String, endpoint: String, boardingNankaiStation: String = ""): Boolean {
        val station = find(name) ?: return false
        val boarding = find(boardingNankaiStation)
        return boarding?.code == station.code ||
            endpoint.isBlank() ||
            endpoint.substringBefore(":").contains("nankai", ignoreCase = true)
    }

    /**
     * The boarding station only affects the main-line test; a branch station passes when the
     * endpoint scheme is blank or contains "nankai".
     */
    fun isNankaiSelection(name: String, endpoint: String, boardingNankaiStation: String = ""): Boolean =
        isMainLineSelection(name, endpoint, boardingNankaiStation) ||
            (findBranch(name) != null && endpoint.substringBefore(":").let { it.isBlank() || it.contains("nankai", ignoreCase = true) })

    // 本線の駅は登録順に並び順を振る
    private fun station(
        code: String,
        name: String,
        aliases: Set<String> = emptySet(),
        interchange: Boolean = false,
    ) = NankaiStation(code, name, mainLineOrder++, aliases, interchange)

    /**
     * Branch stations carry no order, which is why suggestions sort them by line ID and name
     * length instead.
     */
    private fun branch(
        lineId: Int,
        lineName: String,
        name: String,
        aliases: Set<String> = emptySet(),
    ) = NankaiBranchStation(lineId, lineName, name, aliases)

    // 前後の空白、末尾の「駅」、半角・全角スペースを取り除く
    private fun normalize(value: String): String = value.trim()
        .removeSuffix("駅")
        .replace(" ", "")
        .replace("　", "")
}
