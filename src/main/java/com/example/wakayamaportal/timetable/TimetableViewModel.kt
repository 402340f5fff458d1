/*
 * Keeps a four-quarter timetable for the screen: it shows the copy saved in SharedPreferences at
 * start, then runs sync cycles in which a scraper reports start, debug text, one JSON payload per
 * quarter, and finally finish or failure. Every callback carries a generation number and is
 * ignored unless it matches the current syncGeneration while shouldAutoScrape is still set, so
 * reports from an earlier cycle cannot change state. Accepted payloads wait in pendingQuarters
 * until onScrapingFinished. Only a complete, same-year set of quarters 1 to 4 is
 * credit-normalized, committed to storage and then published through uiState.
 */
package com.example.wakayamaportal.timetable

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class TimetableViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds three keys: the year, the quarter tables as one JSON array string, and the last scrape
     * time.
     */
    private val prefs = application.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)

    /**
     * Initializers run in declaration order, and loadInitialState reads prefs, so prefs must stay
     * declared above this line.
     */
    private val _uiState = MutableStateFlow(loadInitialState())
    val uiState: StateFlow<TimetableUiState> = _uiState.asStateFlow()

    /**
     * Keyed by quarter number, so a second payload for the same quarter replaces the first. It is
     * cleared when a sync starts, fails or succeeds.
     */
    private val pendingQuarters = linkedMapOf<Int, ScrapedQuarterPayload>()
    /**
     * Once any payload in a cycle is rejected, this stays true until the next requestSync, so
     * onScrapingFinished fails even if all four quarters later arrive.
     */
    private var rejectedPayload = false

    /**
     * Ignored during a sync. When nothing is saved the current state is left as it is, and
     * statusText is never touched here.
     */
    fun reload() {
        if (_uiState.value.isSyncing) return
        val persisted = loadPersistedQuarterTables()
        if (persisted.isNotEmpty()) {
            _uiState.value = _uiState.value.copy(
                year = prefs.getInt(KEY_YEAR, _uiState.value.year),
                quarterTables = normalizeDisplayedCredits(ensureQuarterTables(persisted)),
                hasSavedTimetable = true,
            )
        }
    }

    /**
     * Returns false without changes while a sync is running. Bumping syncGeneration makes any
     * callback still carrying the old number fail accepts. quarterTables is kept, so saved data
     * stays on screen during the sync.
     */
    fun requestSync(): Boolean {
        if (_uiState.value.isSyncing) return false
        pendingQuarters.clear()
        rejectedPayload = false
        _uiState.value = _uiState.value.copy(
            statusText = "時間割を同期しています",
            syncMessage = "保存済みの時間割を表示しながら、1Qから4Qを確認します。",
            debugInfo = "",
            isSyncing = true,
            shouldAutoScrape = true,
            needsLogin = false,
            syncGeneration = _uiState.value.syncGeneration + 1,
            syncFailure = null,
        )
        return true
    }

    fun resetForFreshSync() {
        requestSync()
    }

    /**
     * Both checks are needed: after a finish or failure shouldAutoScrape is false, so even
     * callbacks with the current generation are dropped until requestSync runs again.
     */
    private fun accepts(generation: Long): Boolean =
        generation == _uiState.value.syncGeneration && _uiState.value.shouldAutoScrape

    /**
     * The default argument is the current generation, so a caller that omits it passes the
     * generation check and is gated only by shouldAutoScrape.
     */
    fun onScrapingStarted(generation: Long = _uiState.value.syncGeneration) {
        if (!accepts(generation)) return
        _uiState.value = _uiState.value.copy(
            statusText = "時間割を同期しています",
            syncMessage = "保存済みの時間割を表示しながら、1Qから4Qを確認します。",
            debugInfo = "スクレイパー開始",
            isSyncing = true,
            needsLogin = false,
            syncFailure = null,
        )
    }

    /**
     * Appends trimmed messages separated by a blank line and skips one the log already ends with.
     * For example, log "A" plus " B " gives "A\n\nB", and an empty log plus "B" gives just "B"
     * because blank parts are filtered out.
     */
    fun onScraperDebug(message: String, generation: Long = _uiState.value.syncGeneration) {
        if (!accepts(generation)) return
        val clean = message.trim()
        if (clean.isBlank()) return
        val current = _uiState.value.debugInfo.trim()
        val next = if (current.endsWith(clean)) current else listOf(current, clean).filter { it.isNotBlank() }.joinToString("\n\n")
        // Only the last 12,000 characters are kept, so the oldest text is cut first.
        _uiState.value = _uiState.value.copy(debugInfo = next.takeLast(12_000))
    }

    /**
     * A payload is recorded only while a matching sync is running. Any failed check marks the
     * whole cycle as rejected instead of ending it.
     */
    fun onQuarterPayloadReceived(payloadJson: String, generation: Long = _uiState.value.syncGeneration) {
        if (!accepts(generation) || !_uiState.value.isSyncing) return
        // Parsed a second time because the metadata flags checked below are not carried into
        // ScrapedQuarterPayload.
        val rawJson = runCatching { JSONObject(payloadJson) }.getOrNull()
        val payload = parseQuarterPayload(payloadJson)
        // A payload without a year inherits the current state year in parseQuarterPayload, so it
        // passes whenever that year is in range.
        val plausibleYear = payload?.year?.let { it in 2000..2200 } == true
        // The scraper must report that it found a timetable, with a positive row count and a
        // positive extracted-cell count.
        val hasPayloadMetadata = rawJson != null && payload != null &&
            rawJson.optBoolean("hasTimetable") &&
            rawJson.optInt("timetableRowCount") > 0 &&
            rawJson.optInt("extractedCellCount") > 0
        // A single subject failing isValidTimetableSubject rejects the whole quarter, not just
        // that subject.
        val hasInvalidSubject = payload?.table?.subjects?.any { !it.isValidTimetableSubject() } == true
        // An empty quarter must report no subjects and must not replace a quarter that already has subjects
        val emptyQuarter = payload?.table?.subjects?.isEmpty() == true
        // For example, a payload with subjectCount 3 but an empty subjects array is rejected.
        val emptyButCounted = emptyQuarter && (payload?.table?.subjectCount ?: 0) > 0
        // Compares against the tables currently shown, which may be saved data from an earlier
        // sync, not against pendingQuarters.
        val duplicateWithContent = emptyQuarter && _uiState.value.quarterTables.any {
            it.quarter == payload?.table?.quarter && it.subjects.isNotEmpty()
        }
        // All payloads in one cycle must share a year. For example, Q1 for 2025 followed by Q2 for
        // 2026 rejects the second.
        val yearChanged = payload != null && pendingQuarters.values.any { it.year != payload.year }
        if (!hasPayloadMetadata || payload == null || !plausibleYear || hasInvalidSubject || emptyButCounted || duplicateWithContent || yearChanged) {
            rejectedPayload = true
            return
        }
        // The count in the message is the number of distinct quarters accepted so far, so a
        // repeated quarter does not raise it.
        pendingQuarters[payload.table.quarter] = payload
        _uiState.value = _uiState.value.copy(
            syncMessage = "第${payload.table.quarter}Qを確認しました（${pendingQuarters.size}/4）。",
        )
    }

    /**
     * Success needs the scraper's own count to be exactly 4, the accepted quarters to be exactly
     * {1, 2, 3, 4} in any arrival order, and no rejected payload. Anything else is reported as
     * NO_TIMETABLE.
     */
    fun onScrapingFinished(scrapedQuarterCount: Int, generation: Long = _uiState.value.syncGeneration) {
        if (!accepts(generation)) return
        if (rejectedPayload || scrapedQuarterCount != 4 || pendingQuarters.keys != setOf(1, 2, 3, 4)) {
            onScrapingFailed(TimetableSyncFailure.NO_TIMETABLE, generation)
            return
        }
        // Quarter 1's year stands for all four, since the yearChanged check has kept every
        // accepted year equal.
        val year = pendingQuarters.getValue(1).year
        val tables = normalizeDisplayedCredits((1..4).map { pendingQuarters.getValue(it).table })
        // A false return from persistState and any exception during serialization or writing are
        // both treated as a storage failure, and nothing in the state is replaced.
        if (!runCatching { persistState(year, tables) }.getOrDefault(false)) {
            onScrapingFailed(TimetableSyncFailure.STORAGE, generation)
            return
        }
        pendingQuarters.clear()
        _uiState.value = _uiState.value.copy(
            year = year,
            statusText = "時間割を更新しました",
            syncMessage = "1Qから4Qの時間割を保存しました。",
            isSyncing = false,
            shouldAutoScrape = false,
            quarterTables = tables,
            needsLogin = false,
            hasSavedTimetable = true,
            syncFailure = null,
        )
    }

    /**
     * Shown tables and debugInfo are left untouched. keepSaved only chooses the second line of the
     * message. needsLogin is set only for LOGIN_REQUIRED, and every failure ends the cycle by
     * clearing isSyncing and shouldAutoScrape.
     */
    fun onScrapingFailed(failure: TimetableSyncFailure, generation: Long = _uiState.value.syncGeneration) {
        if (!accepts(generation)) return
        pendingQuarters.clear()
        val keepSaved = _uiState.value.quarterTables.any { it.subjects.isNotEmpty() }
        _uiState.value = _uiState.value.copy(
            statusText = when (failure) {
                TimetableSyncFailure.LOGIN_REQUIRED -> "大学へのログインが必要です"
                else -> "時間割を更新できませんでした"
            },
            syncMessage = buildString {
                append(
                    when (failure) {
                        TimetableSyncFailure.LOGIN_REQUIRED -> "大学システムにログイン後、ここに戻って「同期」を押してください。"
                        TimetableSyncFailure.NETWORK -> "通信を確認してから、もう一度同期してください。"
                        TimetableSyncFailure.TIMEOUT -> "大学システムの応答を待ちましたが、確認を完了できませんでした。"
                        TimetableSyncFailure.NO_TIMETABLE -> "すべてのクォーターの時間割を確認できませんでした。"
                        TimetableSyncFailure.STORAGE -> "時間割を端末に保存できませんでした。空き容量などを確認してください。"
                    },
                )
                append('\n')
                append(if (keepSaved) "保存済みの時間割はそのまま表示しています。" else "あとでもう一度同期できます。")
            },
            isSyncing = false,
            shouldAutoScrape = false,
            needsLogin = failure == TimetableSyncFailure.LOGIN_REQUIRED,
            syncFailure = failure,
        )
    }

    /**
     * Falls back to 2026 when no year is saved. ensureQuarterTables always yields quarters 1 to 4,
     * so empty placeholders are shown even before the first sync.
     */
    private fun loadInitialState(): TimetableUiState {
        val persisted = loadPersistedQuarterTables()
        val initialState = TimetableUiState(
            year = prefs.getInt(KEY_YEAR, 2026),
            statusText = if (persisted.isNotEmpty()) "保存済みの時間割を表示しています" else "時間割はまだありません",
            syncMessage = if (persisted.isNotEmpty()) "" else "一度同期すると、次からは保存した時間割を表示します。",
            debugInfo = "",
            isSyncing = false,
            shouldAutoScrape = false,
            quarterTables = ensureQuarterTables(persisted),
            hasSavedTimetable = persisted.isNotEmpty(),
        )
        return initialState.copy(quarterTables = normalizeDisplayedCredits(initialState.quarterTables))
    }

    /**
     * Returns an empty list when nothing is saved or the JSON cannot be parsed. Array entries that
     * are not objects are skipped.
     */
    private fun loadPersistedQuarterTables(): List<QuarterTimetable> {
        val raw = prefs.getString(KEY_TABLES_JSON, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    add(obj.toQuarterTimetable())
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Writes year, tables and timestamp in one synchronous commit and returns whether it
     * succeeded. Tables are stored sorted by quarter.
     */
    private fun persistState(year: Int, quarterTables: List<QuarterTimetable>): Boolean {
        val json = JSONArray().apply {
            quarterTables
                .sortedBy { it.quarter }
                .forEach { table -> put(table.toJson()) }
        }
        // The snapshot is taken before the write so the three keys can be put back if the commit
        // fails or throws.
        val snapshot = prefs.all
        val committed = runCatching {
            prefs.edit()
                .putInt(KEY_YEAR, year)
                .putString(KEY_TABLES_JSON, json.toString())
                .putLong(KEY_LAST_SCRAPE_AT, System.currentTimeMillis())
                .commit()
        }.getOrDefault(false)
        if (!committed) {
            // Restore the previous values when the write did not go through
            prefs.edit().apply {
                for (key in listOf(KEY_YEAR, KEY_TABLES_JSON, KEY_LAST_SCRAPE_AT)) {
                    // A key that held no value before is removed. Values of other types are left
                    // alone, and the result of the restoring commit is not checked.
                    when (val value = snapshot[key]) {
                        is Int -> putInt(key, value)
                        is Long -> putLong(key, value)
                        is String -> putString(key, value)
                        null -> remove(key)
                    }
                }
                commit()
            }
        }
        return committed
    }

    /**
     * Returns null for unparsable JSON or a quarter missing or outside 1 to 4. The inner return
     * leaves this function directly because runCatching is inline.
     */
    private fun parseQuarterPayload(payloadJson: String): ScrapedQuarterPayload? {
        return runCatching {
            val root = JSONObject(payloadJson)
            val year = root.optInt("year", _uiState.value.year)
            val quarter = root.optInt("quarter", 0)
            if (quarter !in 1..4) return null

            // A missing subjects array gives a quarter with no subjects rather than a failure.
            val subjectsArray = root.optJSONArray("subjects") ?: JSONArray()
            val subjects = buildList {
                for (i in 0 until subjectsArray.length()) {
                    val obj = subjectsArray.optJSONObject(i) ?: continue
                    add(
                        Subject(
                            id = obj.optString("id", "${quarter}_$i"),
                            title = obj.optString("title"),
                            teacher = obj.optString("teacher"),
                            timetableCode = obj.optString("timetableCode"),
                            classroom = obj.optString("classroom"),
                            weekday = obj.optInt("weekday"),
                            period = obj.optInt("period"),
                            credits = obj.optInt("credits", 0),
                            quarter = obj.optInt("quarter", quarter),
                            isRemote = obj.optBoolean("isRemote"),
                            syllabusGakkiHint = obj.optString("syllabusGakkiHint"),
                        ),
                    )
                }
            }.sortedWith(compareBy<Subject> { it.period }.thenBy { it.weekday })

            // Defaults to the number of parsed subjects, so a payload without subjectCount can
            // never look like an empty but counted quarter.
            val subjectCount = root.optInt("subjectCount", subjects.size)
            // A quarter without any subjects carries no credits
            val isEmptyQuarter = subjectCount == 0 && subjects.isEmpty()

            ScrapedQuarterPayload(
                year = year,
                table = QuarterTimetable(
                    quarter = quarter,
                    subjects = subjects,
                    subjectCount = subjectCount,
                    quarterCredits = if (isEmptyQuarter) 0 else root.optInt("quarterCredits", subjects.sumOf { it.credits }),
                    semesterCredits = if (isEmptyQuarter) 0 else root.optInt("semesterCredits", 0),
                    remoteCredits = if (isEmptyQuarter) 0 else root.optInt("remoteCredits", subjects.filter { it.isRemote }.sumOf { it.credits }),
                    quarterLimitCredits = root.optInt("quarterLimitCredits", 25),
                ),
            )
        }.getOrNull()
    }

    /**
     * Always returns quarters 1 to 4 in order. Missing quarters become default tables, other
     * quarter numbers are dropped, and for duplicates associateBy keeps the last one.
     */
    private fun ensureQuarterTables(source: List<QuarterTimetable>): List<QuarterTimetable> {
        val byQuarter = source.associateBy { it.quarter }
        return (1..4).map { quarter ->
            byQuarter[quarter] ?: QuarterTimetable(quarter = quarter)
        }
    }

    /**
     * Recomputes credits and hints from the subjects themselves. It removes invalid subjects and
     * title markers, gives each subject 1 or 2 credits by whether it appears in both quarters of
     * its semester pair, then sets per-quarter and per-semester totals. Only Q1/Q2 and Q3/Q4 are
     * paired.
     */
    private fun normalizeDisplayedCredits(source: List<QuarterTimetable>): List<QuarterTimetable> {
        if (source.isEmpty()) return source

        // Credit totals are zeroed only when no valid subject remains. Otherwise the stored values
        // are kept here and overwritten further down.
        val cleanedTables = source.map { table ->
            val cleanedSubjects = table.subjects.filter { it.isValidTimetableSubject() }.map { subject ->
                subject.withNormalizedRemoteMarker()
            }
            table.copy(
                subjects = cleanedSubjects,
                subjectCount = cleanedSubjects.size,
                quarterCredits = if (cleanedSubjects.isEmpty()) 0 else table.quarterCredits,
                remoteCredits = if (cleanedSubjects.isEmpty()) 0 else table.remoteCredits,
            )
        }

        // A subject found in both quarters of a semester counts 2 credits, otherwise 1
        val desiredCredits = mutableMapOf<Pair<Int, String>, Int>()
        val periodGroups = listOf(1 to 2, 3 to 4)
        periodGroups.forEach { (firstQuarter, secondQuarter) ->
            val firstSubjects = cleanedTables.firstOrNull { it.quarter == firstQuarter }?.subjects.orEmpty()
            val secondSubjects = cleanedTables.firstOrNull { it.quarter == secondQuarter }?.subjects.orEmpty()
            if (firstSubjects.isEmpty() && secondSubjects.isEmpty()) return@forEach

            val firstKeys = firstSubjects.map { it.creditMatchKey() }.toSet()
            val secondKeys = secondSubjects.map { it.creditMatchKey() }.toSet()

            // Subjects are matched by creditMatchKey. For example, a key present in both Q1 and Q2
            // gets 2 credits in each quarter, while a key only in Q3 gets 1.
            firstSubjects.forEach { subject ->
                desiredCredits[firstQuarter to subject.creditMatchKey()] =
                    if (subject.creditMatchKey() in secondKeys) 2 else 1
            }
            secondSubjects.forEach { subject ->
                desiredCredits[secondQuarter to subject.creditMatchKey()] =
                    if (subject.creditMatchKey() in firstKeys) 2 else 1
            }
        }

        // Only subjects found in both quarters of a pair get the semester label. Every other
        // subject has its hint reset to an empty string below.
        val desiredHints = mutableMapOf<Pair<Int, String>, String>()
        listOf(1 to 2 to "前期", 3 to 4 to "後期").forEach { (quarterPair, label) ->
            val (firstQuarter, secondQuarter) = quarterPair
            val firstSubjects = cleanedTables.firstOrNull { it.quarter == firstQuarter }?.subjects.orEmpty()
            val secondSubjects = cleanedTables.firstOrNull { it.quarter == secondQuarter }?.subjects.orEmpty()
            if (firstSubjects.isEmpty() && secondSubjects.isEmpty()) return@forEach

            val firstKeys = firstSubjects.map { it.creditMatchKey() }.toSet()
            val secondKeys = secondSubjects.map { it.creditMatchKey() }.toSet()

            firstSubjects.forEach { subject ->
                if (subject.creditMatchKey() in secondKeys) {
                    desiredHints[firstQuarter to subject.creditMatchKey()] = label
                }
            }
            secondSubjects.forEach { subject ->
                if (subject.creditMatchKey() in firstKeys) {
                    desiredHints[secondQuarter to subject.creditMatchKey()] = label
                }
            }
        }

        val normalizedByQuarter = cleanedTables.associate { table ->
            table.quarter to table.subjects.map { subject ->
                val syllabusHint = desiredHints[table.quarter to subject.creditMatchKey()] ?: ""
                subject.copy(
                    credits = desiredCredits[table.quarter to subject.creditMatchKey()] ?: subject.credits,
                    syllabusGakkiHint = syllabusHint,
                )
            }
        }

        // A subject in both quarters of a semester is counted once, at its highest credit value.
        // For example, key K in Q1 and Q2 with 2 each plus key L only in Q1 with 1 gives 3, not 5,
        // and that total is stored for both Q1 and Q2.
        val periodTotals = mutableMapOf<Int, Pair<Int, Int>>()
        periodGroups.forEach { (firstQuarter, secondQuarter) ->
            val periodSubjects = normalizedByQuarter[firstQuarter].orEmpty() + normalizedByQuarter[secondQuarter].orEmpty()
            val periodCredits = periodSubjects
                .groupBy { it.creditMatchKey() }
                .values
                .sumOf { subjects -> subjects.maxOf { it.credits } }

            // A matched subject counts as remote if any of its copies is remote, again once per
            // key.
            val periodRemoteCredits = periodSubjects
                .groupBy { it.creditMatchKey() }
                .filter { (_, subjects) -> subjects.any { it.isRemote } }
                .values
                .sumOf { subjects -> subjects.maxOf { it.credits } }

            periodTotals[firstQuarter] = periodCredits to periodRemoteCredits
            periodTotals[secondQuarter] = periodCredits to periodRemoteCredits
        }

        return cleanedTables.map { table ->
            val normalizedSubjects = normalizedByQuarter[table.quarter].orEmpty()
            // Counts this quarter alone, so in the example above Q1 gets 3 and Q2 gets 2, while
            // both show a semester total of 3.
            val normalizedQuarterCredits = normalizedSubjects.sumOf { it.credits }
            // Tables with quarter numbers outside 1 to 4 get zero semester and remote totals.
            val (periodCredits, periodRemoteCredits) = periodTotals[table.quarter] ?: (0 to 0)
            table.copy(
                subjects = normalizedSubjects,
                subjectCount = normalizedSubjects.size,
                quarterCredits = if (table.subjectCount == 0 && normalizedSubjects.isEmpty()) 0 else normalizedQuarterCredits,
                semesterCredits = periodCredits,
                remoteCredits = periodRemoteCredits,
            )
        }
    }

    /**
     * A leading ◆ or ◇ marks a remote class. All leading markers and the surrounding spaces are
     * stripped, so " ◇◆ Algebra" becomes "Algebra" with isRemote true. Unmarked titles are
     * returned unchanged, untrimmed, and keep their isRemote value.
     */
    private fun Subject.withNormalizedRemoteMarker(): Subject {
        val normalizedTitle = title.trim()
        return when {
            normalizedTitle.startsWith("◆") || normalizedTitle.startsWith("◇") -> copy(
                title = normalizedTitle.trimStart('◆', '◇').trim(),
                isRemote = true,
            )
            else -> this
        }
    }

    /**
     * Its keys must match those read in toQuarterTimetable, or saved tables lose fields when they
     * are loaded back.
     */
    private fun QuarterTimetable.toJson(): JSONObject {
        return JSONObject().apply {
            put("quarter", quarter)
            put("subjectCount", subjectCount)
            put("quarterCredits", quarterCredits)
            put("semesterCredits", semesterCredits)
            put("remoteCredits", remoteCredits)
            put("quarterLimitCredits", quarterLimitCredits)
            put(
                "subjects",
                JSONArray().apply {
                    subjects.forEach { subject ->
                        put(
                            JSONObject().apply {
                                put("id", subject.id)
                                put("title", subject.title)
                                put("teacher", subject.teacher)
                                put("timetableCode", subject.timetableCode)
                                put("classroom", subject.classroom)
                                put("weekday", subject.weekday)
                                put("period", subject.period)
                                put("credits", subject.credits)
                                put("quarter", subject.quarter)
                                put("isRemote", subject.isRemote)
                                put("syllabusGakkiHint", subject.syllabusGakkiHint)
                            },
                        )
                    }
                },
            )
        }
    }

    /**
     * Unlike parseQuarterPayload, a missing quarter defaults to 1 with no range check, and stored
     * totals are taken as they are until normalizeDisplayedCredits recomputes them.
     */
    private fun JSONObject.toQuarterTimetable(): QuarterTimetable {
        val quarter = optInt("quarter", 1)
        val subjectsArray = optJSONArray("subjects") ?: JSONArray()
        val subjects = buildList {
            for (i in 0 until subjectsArray.length()) {
                val obj = subjectsArray.optJSONObject(i) ?: continue
                add(
                    Subject(
                        id = obj.optString("id", "${quarter}_$i"),
                        title = obj.optString("title"),
                        teacher = obj.optString("teacher"),
                        timetableCode = obj.optString("timetableCode"),
                        classroom = obj.optString("classroom"),
                        weekday = obj.optInt("weekday"),
                        period = obj.optInt("period"),
                        credits = obj.optInt("credits", 0),
                        quarter = obj.optInt("quarter", quarter),
                        isRemote = obj.optBoolean("isRemote"),
                        syllabusGakkiHint = obj.optString("syllabusGakkiHint"),
                    ),
                )
            }
        }.sortedWith(compareBy<Subject> { it.period }.thenBy { it.weekday })

        return QuarterTimetable(
            quarter = quarter,
            subjects = subjects,
            subjectCount = optInt("subjectCount", subjects.size),
            quarterCredits = optInt("quarterCredits", subjects.sumOf { it.credits }),
            semesterCredits = optInt("semesterCredits", 0),
            remoteCredits = optInt("remoteCredits", subjects.filter { it.isRemote }.sumOf { it.credits }),
            quarterLimitCredits = optInt("quarterLimitCredits", 25),
        )
    }

    /**
     * Pairs a scraped table with its reported year so onQuarterPayloadReceived can enforce one
     * year per sync cycle.
     */
    private data class ScrapedQuarterPayload(
        val year: Int,
        val table: QuarterTimetable,
    )

    /**
     * Renaming any of these makes existing saved timetables unreadable, and the next launch starts
     * empty.
     */
    companion object {
        private const val PREFS_NAME = "wakayama_timetable_cache"
        private const val KEY_TABLES_JSON = "quarter_tables_json"
        private const val KEY_YEAR = "year"
        private const val KEY_LAST_SCRAPE_AT = "last_scrape_at"
    }
}
