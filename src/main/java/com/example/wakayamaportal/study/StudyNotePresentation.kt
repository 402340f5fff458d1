/*
 * Turns a study note's stored fields (plain strings and JSON-array strings) into readable text for
 * display and copying. jsonItems parses an array and passes each element through jsonItemText and
 * cleanLabel; prefixedItems and detailItemsWithoutPrefixes then split the detailed summary into
 * labeled parts. The StringBuilder helpers write each part as a bulleted section. The
 * report-material formatters build a Markdown view and a compact copy text from the same JSON
 * keys, and the remaining helpers classify notes, build grouping keys, define the list order and
 * format timestamps.
 */
package com.example.wakayamaportal.study

import com.example.wakayamaportal.media_summary_v2.deduplicateTranscriptText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** `目的：指定した見出しで始まる項目から、見出しを除いた本文だけを取り出す` */
internal fun prefixedItems(items: List<String>, prefix: String): List<String> {
    // Both full-width and ASCII colons are accepted, so with prefix "詳細要約" the item "詳細要約： 本文 "
    // becomes "本文". Items without the prefix, or with nothing after it, are dropped.
    val prefixes = listOf("${prefix}：", "${prefix}:")
    return items.mapNotNull { item ->
        prefixes.firstOrNull { item.startsWith(it) }?.let { item.removePrefix(it).trim() }
    }.filter { it.isNotBlank() }
}

/** `目的：詳細要約から見出し付きの項目を除き、残りの項目だけにする` */
internal fun detailItemsWithoutPrefixes(items: List<String>): List<String> {
    // These are the three labels that the note text builders extract separately; removing them
    // keeps the fallback detail list from repeating items already shown under their own headings.
    // Any other label passes through unchanged.
    val coveredPrefixes = listOf("今回の中心テーマ", "詳細要約", "先生が強調していたポイント")
    return items.filter { item ->
        coveredPrefixes.none { prefix ->
            item.startsWith("$prefix：") || item.startsWith("$prefix:")
        }
    }
}

/** `目的：JSON配列を表示しやすいテキスト行の配列に変換する` */
internal fun jsonItems(json: String, primaryKey: String? = null, secondaryKey: String? = null): List<String> {
    // Malformed or non-array JSON becomes an empty array, so the caller gets an empty list and the
    // section is omitted instead of an exception being thrown.
    val array = runCatching { JSONArray(json) }.getOrElse { JSONArray() }
    // Elements whose text is blank after trimming are skipped, so the result can be shorter than
    // the array.
    return (0 until array.length()).mapNotNull { index ->
        jsonItemText(array.opt(index), primaryKey, secondaryKey).trim()
            .takeIf { it.isNotBlank() }
            ?.let(::cleanLabel)
    }
}

/** `目的：JSON要素の意味を失わず、全文表示用の自然な文にする` */
internal fun jsonItemText(item: Any?, primaryKey: String? = null, secondaryKey: String? = null): String {
    return when (item) {
        is String -> item
        is JSONObject -> {
            // The caller's primaryKey wins, then the generic keys in this order; optString returns
            // "" for a missing key, so blank means absent.
            val title = firstNonBlank(
                primaryKey?.let { item.optString(it) }.orEmpty(),
                item.optString("title"),
                item.optString("topic"),
                item.optString("term"),
                item.optString("question"),
                item.optString("point"),
            )
            // reportMeta joins assignment-style fields into labeled lines. It only becomes the
            // body when secondaryKey is absent or blank, because a non-blank secondaryKey value is
            // chosen first.
            val reportMeta = listOfNotNull(
                item.optString("deadline").takeIf { it.isNotBlank() }?.let { "締切: $it" },
                item.optString("format").takeIf { it.isNotBlank() }?.let { "提出形式: $it" },
                item.optString("conditions").takeIf { it.isNotBlank() }?.let { "条件: $it" },
                jsonArrayText(item.optJSONArray("warnings")).takeIf { it.isNotBlank() }?.let { "注意点:\n$it" },
                item.optString("evidence").takeIf { it.isNotBlank() }?.let { "根拠: $it" },
                jsonArrayText(item.optJSONArray("unclear_points")).takeIf { it.isNotBlank() }?.let { "不明点:\n$it" },
            ).joinToString("\n")
            val body = firstNonBlank(
                secondaryKey?.let { item.optString(it) }.orEmpty(),
                reportMeta,
                item.optString("summary"),
                item.optString("meaning"),
                item.optString("answer"),
                item.optString("reason"),
                item.optString("hint"),
                item.optString("how_to_use"),
                jsonArrayText(item.optJSONArray("important_points")),
                jsonArrayText(item.optJSONArray("key_points")),
            )
            // For example {"term":"A","meaning":"B"} with keys term/meaning gives "A\nB"; an
            // object with none of the known keys falls back to its raw JSON text.
            listOf(title, body).filter { it.isNotBlank() }.joinToString("\n").ifBlank { item.toString() }
        }
        // An absent element yields empty text, which jsonItems then drops.
        null -> ""
        else -> item.toString()
    }
}

/** `目的：要約項目の中から本文として使える最初の值を取り出す` */
internal fun firstNonBlank(vararg values: String): String {
    // Returns "" when every value is blank or none are given.
    return values.firstOrNull { it.isNotBlank() }.orEmpty()
}

/** `目的：JSON配列の文字列要素を表示用テキストに変換する` */
internal fun jsonArrayText(array: JSONArray?): String {
    // A missing array gives "", which callers treat as an absent field through their isNotBlank
    // checks.
    if (array == null) return ""
    return buildList {
        for (index in 0 until array.length()) {
            // optString turns non-string elements into their string form; blank entries are
            // skipped and one entry is written per line.
            val value = array.optString(index)
            if (value.isNotBlank()) add(value)
        }
    }.joinToString("\n")
}

/** `目的：アプリ内表示用のレポート素材パックをMarkdownに整形する` */
internal fun formatReportMaterialPack(json: JSONObject): String {
    return buildString {
        appendLine("# レポート素材パック")
        appendLine()
        appendLine("## 授業テーマ")
        // A blank or missing theme is shown as the "情報不足" placeholder rather than an empty
        // heading.
        appendLine(json.optString("class_theme").ifBlank { "情報不足" })
        appendJsonSection("授業で扱った主な内容", json.optJSONArray("main_contents"))
        appendJsonSection("レポートで使えそうな主張", json.optJSONArray("report_claims"))
        appendJsonSection("使える具体例", json.optJSONArray("examples"))
        appendJsonSection("考察の方向性", json.optJSONArray("discussion_directions"))
        appendJsonSection("反対意見・別視点", json.optJSONArray("opposing_views"))
        appendLine()
        appendLine("## 要確認ポイント")
        // A missing verification_points key is treated like an empty array and prints the fixed
        // "not found" line.
        val points = json.optJSONArray("verification_points") ?: JSONArray()
        if (points.length() == 0) {
            appendLine("・要確認ポイントは確認できない。")
        } else {
            for (index in 0 until points.length()) {
                // Non-object entries are skipped silently, so an array holding only strings prints
                // the heading with no bullets.
                val point = points.optJSONObject(index) ?: continue
                appendLine()
                appendLine("- 要確認の内容：${point.optString("content").ifBlank { "要確認" }}")
                appendLine("- 理由：${point.optString("reason").ifBlank { "要確認" }}")
                appendLine("- レポートでの扱い方：${point.optString("how_to_handle").ifBlank { "断定せず要確認として扱う。" }}")
            }
        }
        appendLine()
        appendLine("# 素材だけコピー用テキスト")
        // A stored copy_text is preferred; otherwise the compact text is rebuilt from the same
        // keys, so both parts cover the same sections.
        appendLine(json.optString("copy_text").ifBlank { compactReportCopyText(json) })
    }.trim()
}

/** `目的：レポート素材JSONの配列を人間が読む節へ追加する` */
internal fun StringBuilder.appendJsonSection(title: String, array: JSONArray?) {
    appendLine()
    appendLine("## $title")
    // Elements may contain newlines, so splitting the joined text gives every inner line its own
    // bullet: ["a\nb","c"] produces three bullets.
    val lines = jsonArrayText(array).lines().map { it.trim() }.filter { it.isNotBlank() }
    if (lines.isEmpty()) {
        appendLine("・情報不足")
    } else {
        lines.forEach { appendLine("・$it") }
    }
}

/** `目的：レポート素材JSONをコピー用の短いテキストにまとめる` */
internal fun compactReportCopyText(json: JSONObject): String {
    // Covers the same keys and placeholders as formatReportMaterialPack, but with bracketed
    // headings and one line per verification point.
    return buildString {
        appendLine("【授業テーマ】")
        appendLine(json.optString("class_theme").ifBlank { "情報不足" })
        appendCompactArray("授業で扱った主な内容", json.optJSONArray("main_contents"))
        appendCompactArray("レポートで使えそうな主張", json.optJSONArray("report_claims"))
        appendCompactArray("使える具体例", json.optJSONArray("examples"))
        appendCompactArray("考察の方向性", json.optJSONArray("discussion_directions"))
        appendCompactArray("反対意見・別視点", json.optJSONArray("opposing_views"))
        appendLine()
        appendLine("【要確認ポイント】")
        val points = json.optJSONArray("verification_points") ?: JSONArray()
        if (points.length() == 0) {
            appendLine("・要確認ポイントは確認できない。")
        } else {
            for (index in 0 until points.length()) {
                val point = points.optJSONObject(index) ?: continue
                // For example, content "X" with blank reason and handling gives "・X / 理由: 要確認 /
                // 扱い方: 断定せず要確認として扱う。".
                appendLine(
                    "・${point.optString("content").ifBlank { "要確認" }} / 理由: " +
                        "${point.optString("reason").ifBlank { "要確認" }} / 扱い方: " +
                        point.optString("how_to_handle").ifBlank { "断定せず要確認として扱う。" },
                )
            }
        }
    }.trim()
}

/** `目的：コピー用テキストの各素材節を短い行にする` */
internal fun StringBuilder.appendCompactArray(title: String, array: JSONArray?) {
    appendLine()
    appendLine("【$title】")
    // This uses the same line splitting as appendJsonSection, so a field yields identical bullets
    // in both outputs.
    val lines = jsonArrayText(array).lines().map { it.trim() }.filter { it.isNotBlank() }
    if (lines.isEmpty()) {
        appendLine("・情報不足")
    } else {
        lines.forEach { appendLine("・$it") }
    }
}

/**
 * Writes the note's summary fields as bracketed sections, with placeholders for a blank course
 * name or short summary. Unlike copyText, it has no timestamp, memo or transcript, and the
 * assignments section disappears when it is empty.
 */
internal fun StudyNote.summaryNoteTextForReportPack(): String {
    return buildString {
        appendLine("授業名: ${cleanLabel(courseName.ifBlank { "未分類" })}")
        // A blank lessonTitle falls back to pageTitle.
        appendLine("授業回: ${cleanLabel(lessonTitle.ifBlank { pageTitle })}")
        appendLine()
        appendLine("【まず見る要約】")
        appendLine(shortSummary.ifBlank { "情報不足" })

        // The detailed summary is parsed once and reused for the theme, detail and emphasis
        // extractions.
        val detailedSummary = jsonItems(detailedSummaryJson)
        val theme = prefixedItems(detailedSummary, "今回の中心テーマ")
        appendSection("今回の中心テーマ", theme)

        // When no item carries the "詳細要約" label, the unlabeled items are shown instead, which
        // keeps theme and emphasis items out of the detail section.
        val detail = prefixedItems(detailedSummary, "詳細要約").ifEmpty {
            detailItemsWithoutPrefixes(detailedSummary)
        }
        appendSection("詳細要約", detail)

        appendSection("セクション別要約", jsonItems(sectionsJson, "title", "summary"))
        appendSection("重要語句", jsonItems(keyTermsJson, "term", "meaning"))
        appendSection("先生が強調していたポイント", prefixedItems(detailedSummary, "先生が強調していたポイント"))
        appendSection("課題・提出物チェック", jsonItems(assignmentsJson, primaryKey = "title"))
        appendSection("復習チェック", jsonItems(reviewChecklistJson))
        appendSection("レポートに使える視点", jsonItems(reportPointsJson, "point", "how_to_use"))
        appendSection("不明点・確認ポイント", jsonItems(unclearPointsJson))
    }.trim()
}

/**
 * Builds the full copy text. The assignments heading is always printed, with a fixed message when
 * the list is empty, and the memo and transcript are appended when present.
 */
internal fun StudyNote.copyText(): String {
    return buildString {
        // lessonTitle has no fallback; if it is blank, the empty first line is removed by the
        // final trim.
        appendLine(cleanLabel(lessonTitle))
        appendLine("科目: ${cleanLabel(courseName.ifBlank { "未分類" })}")
        // formatTime returns "" for a non-positive createdAt, which leaves the label with no time
        // after it.
        appendLine("作成: ${formatTime(createdAt)}")
        appendLine()
        appendLine("【まず見る要約】")
        appendLine(shortSummary.ifBlank { "要約はまだありません。" })

        val detailedSummary = jsonItems(detailedSummaryJson)
        val theme = prefixedItems(detailedSummary, "今回の中心テーマ")
        appendSection("今回の中心テーマ", theme)

        val detail = prefixedItems(detailedSummary, "詳細要約").ifEmpty {
            detailItemsWithoutPrefixes(detailedSummary)
        }
        appendSection("詳細要約", detail)

        appendSection("セクション別要約", jsonItems(sectionsJson, "title", "summary"))
        appendSection("重要語句", jsonItems(keyTermsJson, "term", "meaning"))
        appendSection("先生が強調していたポイント", prefixedItems(detailedSummary, "先生が強調していたポイント"))

        val assignments = jsonItems(assignmentsJson, primaryKey = "title")
        appendLine()
        appendLine("【課題・提出物チェック】")
        if (assignments.isEmpty()) {
            appendLine("明確な課題・締切の指示は確認できない。")
        } else {
            assignments.forEach { appendLine("・$it") }
        }

        appendSection("復習チェック", jsonItems(reviewChecklistJson))
        appendSection("レポートに使える視点", jsonItems(reportPointsJson, "point", "how_to_use"))
        appendSection("不明点・確認ポイント", jsonItems(unclearPointsJson))

        if (userMemo.trim().isNotBlank()) {
            appendLine()
            appendLine("【自分メモ】")
            appendLine(userMemo.trim())
        }

        if (transcript.isNotBlank()) {
            // If deduplication returns blank, the raw transcript is used, so a non-blank
            // transcript is always printed.
            val dedupedTranscript = deduplicateTranscriptText(transcript)
                .ifBlank { transcript }
            appendLine()
            appendLine("【文字起こし全文】")
            appendLine(dedupedTranscript)
        }
    }.trim()
}

/** `目的：要約の各セクションを共通形式で追記する` */
internal fun StringBuilder.appendSection(title: String, items: List<String>) {
    // An empty list writes nothing, not even the heading, which is how optional sections
    // disappear.
    if (items.isEmpty()) return
    appendLine()
    appendLine("【$title】")
    items.forEach { appendLine("・$it") }
}

/** `目的：古いデータに含まれる文字化け済みの文字列を表示用に丸める` */
internal fun cleanLabel(text: String): String {
    // Fixed character sequences are replaced with readable labels before trimming. The longer
    // sequence must be replaced before the shorter one that is its prefix; otherwise the shorter
    // replacement would split the longer match.
    return text
        .replace("\u8b5b\uff6a\u86fb\u30fb\uff61\u30fb", "未分類")
        .replace("\u8b17\u57df\uff65\uff6d\u7e5d\u5f31\u30fb\u7e5d\u30fb", "授業ノート")
        .replace("\u8b17\u57df\uff65\uff6d", "授業")
        .trim()
}

/** `目的：録音ノートかを見分ける` */
internal fun StudyNote.isRecordingNote(): Boolean {
    // True if any one clause holds. For example, a "picked_file" note whose audio is not deleted
    // counts as a recording.
    return noteType == "recording" || (!audioDeleted && noteType != "moodle_audio") || pageTitle.startsWith("講義録音") || lessonTitle.startsWith("講義録音")
}

/** `目的：まとめノートかを見分ける` */
internal fun StudyNote.isSummaryNote(): Boolean {
    // Any one of the type, a videoCount above 1, or the cleaned title containing "まとめ" is enough.
    return noteType == "multi_video_combined" || videoCount > 1 || cleanLabel(lessonTitle).contains("まとめ")
}

/** `目的：ノートの種類を一覧表示用の短い名前にする` */
internal fun StudyNote.noteKindLabel(): String {
    // Order decides overlaps: "memo_report" wins first, and summary is tested before recording.
    // "picked_file", "moodle_audio" and "single_video" are reached only when isRecordingNote is
    // false.
    return when {
        noteType == "memo_report" -> "レポート"
        isSummaryNote() -> "まとめ"
        isRecordingNote() -> "録音"
        noteType == "picked_file" -> "音声"
        noteType == "moodle_audio" || noteType == "single_video" -> "動画"
        else -> "ノート"
    }
}

/** `目的：同じ授業回らしきノートをまとめ、回番号の表記ゆれを吸収する` */
internal fun StudyNote.lessonGroupKey(): String {
    val label = cleanLabel(lessonTitle.ifBlank { pageTitle }).ifBlank { "授業ノート" }
    // "第 N 回" with ASCII, full-width or kanji numerals is tried first, then plain digits before
    // "回". "第 3 回 前半" and "3回目" both give "第3回". Digits are kept as written, so "第３回" and "第3回"
    // give different keys.
    val normalized = Regex("第\\s*([0-9０-９一二三四五六七八九十]+)\\s*回").find(label)?.groupValues?.get(1)
        ?: Regex("([0-9０-９]+)\\s*回").find(label)?.groupValues?.get(1)
    if (normalized != null) return "第${normalized}回"
    // With no number, the half and summary markers are stripped; "授業前半まとめ" strips to blank, so the
    // original label is kept.
    return label
        .replace("授業前半", "")
        .replace("授業後半", "")
        .replace("前半", "")
        .replace("後半", "")
        .replace("まとめ", "")
        .trim()
        .ifBlank { label }
}

/** `目的：まとめノート、録音ノートの順に先頭へ寄せ、同じ順位では新しい順に並べる` */
internal fun notePrioritySort(): Comparator<StudyNote> =
    compareByDescending<StudyNote> { it.isSummaryNote() }
        .thenBy { it.noteKindLabel() != "録音" }
        .thenByDescending { it.createdAt }

/** `目的：保存日時をノート項目に出しやすい短い日時表記へ変える` */
internal fun formatTime(value: Long): String {
    // Non-positive timestamps give "" so callers print nothing.
    if (value <= 0) return ""
    // A new formatter is created on each call; it uses the default time zone, with month and day
    // unpadded and the time in 24-hour form.
    return SimpleDateFormat("M/d HH:mm", Locale.JAPAN).format(Date(value))
}
