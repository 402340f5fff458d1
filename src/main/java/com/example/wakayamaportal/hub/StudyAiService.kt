/*
 * Answers study questions from saved notes in two ways: a local keyword ranking of note sentences,
 * and requests to a Supabase function that return AI answers, cited evidence or a report material
 * pack. Each AI entry point checks the AI unlock, reads the endpoint and anon key from string
 * resources, posts a JSON body with request identity attached, and turns a non-2xx reply into an
 * IllegalStateException carrying the server's message. Note fields, some of them JSON arrays
 * stored as strings, are flattened into plain text or sentence pools before scoring or sending.
 * Course-name helpers normalise names and match notes and collections to a course key.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import com.example.wakayamaportal.R
import com.example.wakayamaportal.ai.AiAccess
import com.example.wakayamaportal.ai.AiThinkingSettings
import com.example.wakayamaportal.ai.aiAuthorizationToken
import com.example.wakayamaportal.ai.attachAiRequestIdentity
import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteCollection
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Ranks note sentences against the question with no network call. The question is split on
 * whitespace and punctuation, lowercased, and tokens shorter than two characters are dropped, so
 * an unspaced Japanese question stays one token. A token found whole scores its length plus 2, and
 * a token of three or more characters whose first two characters appear scores 1. For tokens
 * "light" and "photo", a sentence containing "light" and "ph" scores 7 + 1 = 8.
 */
fun findStudyAnswerCandidates(
    question: String,
    notes: List<StudyNote>
): List<StudyAnswerCandidate> {
    val normalizedQuestion = question
        .replace(Regex("[\\s、。！？?.,:;()（）\\[\\]「」『』【】・…]+"), " ")
        .split(Regex("\\s+"))
        .map { it.trim().lowercase(Locale.JAPAN) }
        .filter { it.length >= 2 }
        .distinct()
    // A question that yields no tokens, or an empty note list, returns an empty list before any
    // note is scanned.
    if (normalizedQuestion.isEmpty() || notes.isEmpty()) return emptyList()

    val candidates = mutableListOf<StudyAnswerCandidate>()
    notes.forEach { note ->
            val pool = listOf(
                note.shortSummary,
                note.detailedSummaryJson,
                note.sectionsJson,
                note.keyTermsJson,
                note.reportPointsJson,
                note.reviewChecklistJson,
                note.transcript,
                note.userMemo
            ).joinToString("\n")
        // The pool holds the raw JSON strings, which studyCandidateSentences unescapes and strips
        // of brackets and quotes before splitting; pieces under 12 characters never get scored.
        studyCandidateSentences(pool)
            .forEach { sentence ->
                val normalizedSentence = sentence.lowercase(Locale.JAPAN)
                // Full token hits weigh by length; a two-character prefix hit of a longer token counts 1.
                val score = normalizedQuestion.sumOf { token ->
                    when {
                        normalizedSentence.contains(token) -> token.length + 2
                        token.length >= 3 && normalizedSentence.contains(token.take(2)) -> 1
                        else -> 0
                    }
                }
                // Zero-score sentences are dropped, so every candidate matched at least one token
                // or prefix.
                if (score > 0) {
                    candidates += StudyAnswerCandidate(
                        title = note.lessonTitle,
                        snippet = sentence.trim().take(180),
                        score = score
                    )
                }
            }
    }
    // Sorting comes before distinctBy, so when a title and snippet pair repeats, the
    // highest-scoring copy is kept; at most five results are returned.
    return candidates
        .sortedByDescending { it.score }
        .distinctBy { it.title to it.snippet }
        .take(5)
}

/**
 * Asks the AI to answer from the given notes and returns at most four candidates: an optional
 * answer entry followed by up to three evidence entries, all with score 0. It throws when AI is
 * locked, when the endpoint or key is blank, on a non-2xx reply, or when a 2xx body is not a JSON
 * object. A blank question or an empty note list returns an empty list without a request.
 */
fun findStudyAnswerCandidatesWithAi(
    context: Context,
    question: String,
    notes: List<StudyNote>
): List<StudyAnswerCandidate> {
    if (!AiAccess.isAiUnlocked(context)) {
        throw IllegalStateException(AiAccess.lockedMessage())
    }
    val cleanQuestion = question.trim()
    if (cleanQuestion.isBlank()) return emptyList()
    // Notes are deduplicated by id so a note passed twice is sent once and source_count counts it
    // once.
    val targetNotes = notes.distinctBy { it.id }
    if (targetNotes.isEmpty()) return emptyList()

    val endpoint = context.getString(R.string.supabase_function_url).trim()
    val anonKey = context.getString(R.string.supabase_anon_key).trim()
    if (endpoint.isBlank() || anonKey.isBlank()) {
        throw IllegalStateException("AI根拠検索用のSupabase設定が未設定です。")
    }
    // Each note's context is already capped at 6200 characters; the joined text is cut at 24000,
    // which can drop or truncate the later notes.
    val notesContext = targetNotes.joinToString("\n\n---\n\n") { note ->
        studyNoteContextForAi(note, cleanQuestion)
    }.take(24000)
    val body = JSONObject().apply {
        put("mode", "answer_from_notes")
        put("question", cleanQuestion.take(5000))
        put("notes_context", notesContext)
        put("source_count", targetNotes.size)
    }.attachAiRequestIdentity(context).toString()

    // The read timeout is 140 seconds, longer than the 45 seconds used for a general question.
    val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
        instanceFollowRedirects = true
        connectTimeout = 30_000
        readTimeout = 140_000
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        setRequestProperty("Authorization", "Bearer ${aiAuthorizationToken(context, anonKey)}")
        setRequestProperty("apikey", anonKey)
    }

    // The body is written and the stream closed before responseCode is read, because reading the
    // code is what sends the request and waits for the reply.
    try {
        connection.outputStream.use { stream ->
            stream.write(body.toByteArray(Charsets.UTF_8))
        }
        val code = connection.responseCode
        // HttpURLConnection throws from inputStream on error statuses, so the body of a non-2xx
        // reply is read from errorStream instead; a missing stream becomes an empty string.
        val responseText = if (code in 200..299) {
            connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        } else {
            connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        }
        if (code !in 200..299) {
            // The error body may not be JSON, so parsing is wrapped; user_message is preferred,
            // then error, and if both are blank the message falls back to one naming the HTTP
            // code.
            val message = runCatching {
                JSONObject(responseText).optString("user_message")
                    .ifBlank { JSONObject(responseText).optString("error") }
            }.getOrDefault("")
            throw IllegalStateException(message.ifBlank { "AI根拠検索に失敗しました。HTTP $code" })
        }

        val json = JSONObject(responseText)
        val evidence = json.optJSONArray("evidence") ?: JSONArray()
        val answer = json.optString("answer")
        // The answer entry comes first when present, so take(4) never drops it.
        return buildList {
            if (answer.isNotBlank()) {
                add(
                    StudyAnswerCandidate(
                        title = "推定回答",
                        snippet = answer,
                        score = 0
                    )
                )
            }
            // The loop looks only at the first three array slots; a slot that is not an object is
            // skipped and still uses one of the three.
            for (i in 0 until minOf(3, evidence.length())) {
                val item = evidence.optJSONObject(i) ?: continue
                val title = item.optString("source_title").ifBlank { "選択ノート" }
                val quote = item.optString("quote")
                val explanation = item.optString("explanation")
                // Quote and explanation are labelled and joined by a newline; when both are blank
                // the snippet is an empty string.
                add(
                    StudyAnswerCandidate(
                        title = title,
                        snippet = listOf(
                            if (quote.isBlank()) "" else "根拠: $quote",
                            if (explanation.isBlank()) "" else "説明: $explanation"
                        )
                            .filter { it.isNotBlank() }
                            .joinToString("\n"),
                        score = 0
                    )
                )
            }
        }.take(4)
    } finally {
        // disconnect runs in finally, after success or any exception, including those thrown
        // above.
        connection.disconnect()
    }
}

/**
 * Sends a question with no note context and returns the AI's answer text, or a fixed fallback
 * message when the answer field is missing or blank. A blank question, a locked AI, blank settings
 * and non-2xx replies all throw IllegalStateException; the question is cut to 1200 characters and
 * the fast flag is set, with a 45 second read timeout.
 */
fun askGeneralStudyQuestionWithAi(
    context: Context,
    question: String
): String {
    if (!AiAccess.isAiUnlocked(context)) {
        throw IllegalStateException(AiAccess.lockedMessage())
    }
    val cleanQuestion = question.trim()
    if (cleanQuestion.isBlank()) {
        throw IllegalStateException("問題文を入力してください。")
    }
    val endpoint = context.getString(R.string.supabase_function_url).trim()
    val anonKey = context.getString(R.string.supabase_anon_key).trim()
    if (endpoint.isBlank() || anonKey.isBlank()) {
        throw IllegalStateException("AI回答用のSupabase設定が未設定です。")
    }
    val body = JSONObject().apply {
        put("mode", "answer_question")
        put("question", cleanQuestion.take(1200))
        put("fast", true)
    }.attachAiRequestIdentity(context).toString()

    val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
        instanceFollowRedirects = true
        connectTimeout = 30_000
        readTimeout = 45_000
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        setRequestProperty("Authorization", "Bearer ${aiAuthorizationToken(context, anonKey)}")
        setRequestProperty("apikey", anonKey)
    }
    try {
        connection.outputStream.use { stream ->
            stream.write(body.toByteArray(Charsets.UTF_8))
        }
        val code = connection.responseCode
        val responseText = if (code in 200..299) {
            connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        } else {
            connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        }
        if (code !in 200..299) {
            val message = runCatching {
                JSONObject(responseText).optString("user_message")
                    .ifBlank { JSONObject(responseText).optString("error") }
            }.getOrDefault("")
            throw IllegalStateException(message.ifBlank { "AI回答に失敗しました。HTTP $code" })
        }
        return JSONObject(responseText)
            .optString("answer")
            .ifBlank { "AIから回答を取得できませんでした。" }
    } finally {
        connection.disconnect()
    }
}

/**
 * Builds a report material pack for a collection: the notes are deduplicated by id and flattened
 * into one summary text capped at 24000 characters, posted through postHubJson with a 180 second
 * read timeout, and the JSON reply is rendered by formatHubReportMaterialPack. A blank
 * thinkingLevel falls back to the saved thinking setting's apiValue. An empty note list throws
 * before any settings are read.
 */
fun generateCollectionReportMaterialPack(
    context: Context,
    collection: StudyNoteCollection,
    notes: List<StudyNote>,
    thinkingLevel: String = ""
): String {
    if (!AiAccess.isAiUnlocked(context)) {
        throw IllegalStateException(AiAccess.lockedMessage())
    }
    val targetNotes = notes.distinctBy { it.id }
    if (targetNotes.isEmpty()) {
        throw IllegalStateException("素材パックを作れるノートがありません。")
    }
    val endpoint = context.getString(R.string.supabase_function_url).trim()
    val anonKey = context.getString(R.string.supabase_anon_key).trim()
    if (endpoint.isBlank() || anonKey.isBlank()) {
        throw IllegalStateException("AI機能の設定が未設定です。")
    }

    val summaryNote = collectionSummaryNoteTextForReportPack(collection, targetNotes).take(24000)
    val body = JSONObject().apply {
        put("mode", "generate_report_material_pack")
        put("summary_note", summaryNote)
        put(
            "thinking_level",
            thinkingLevel.ifBlank { AiThinkingSettings.loadRawOrDefault(context).apiValue }
        )
    }.attachAiRequestIdentity(context).toString()
    val responseText = postHubJson(
        context = context,
        endpoint = endpoint,
        anonKey = anonKey,
        body = body,
        readTimeoutMillis = 180_000
    )
    // A 2xx reply that is not a JSON object makes the JSONObject constructor throw, and that
    // exception reaches the caller.
    return formatHubReportMaterialPack(JSONObject(responseText))
}

/**
 * Renders the collection as headed plain text: title, course name or 未分類, note count, then one
 * numbered block per note starting at 1. Each block uses lessonTitle, then pageTitle, then 授業ノート
 * as its title, shows the short summary or 情報不足, adds each JSON field as a bulleted section of at
 * most 12 items, and adds the memo only when it is not blank.
 */
private fun collectionSummaryNoteTextForReportPack(
    collection: StudyNoteCollection,
    notes: List<StudyNote>
): String {
    val appendedNotes = notes
    return buildString {
        appendLine("授業回まとめ: ${collection.title}")
        appendLine("授業名: ${collection.courseName.ifBlank { "未分類" }}")
        appendLine("含まれるノート数: ${appendedNotes.size}")
        appendLine()
        appendedNotes.forEachIndexed { index, note ->
            val title = note.lessonTitle.ifBlank { note.pageTitle.ifBlank { "授業ノート" } }
            appendLine("【ノート${index + 1}: $title】")
            appendLine("まず見る要約:")
            appendLine(note.shortSummary.ifBlank { "情報不足" })
            appendStudyNoteJsonSection("詳細要約", note.detailedSummaryJson)
            appendStudyNoteJsonSection("セクション別要約", note.sectionsJson)
            appendStudyNoteJsonSection("重要語句", note.keyTermsJson)
            appendStudyNoteJsonSection("レポートに使える視点", note.reportPointsJson)
            appendStudyNoteJsonSection("不明点・確認ポイント", note.unclearPointsJson)
            if (note.userMemo.trim().isNotBlank()) {
                appendLine("自分メモ:")
                appendLine(note.userMemo.trim())
            }
            appendLine()
        }
    }.trim()
}

/**
 * A field with no usable items produces neither a heading nor bullets, so empty sections are left
 * out.
 */
private fun StringBuilder.appendStudyNoteJsonSection(title: String, json: String) {
    val items = studyJsonItemsForReportPack(json).take(12)
    if (items.isNotEmpty()) {
        appendLine(title)
        items.forEach { item -> appendLine("・$item") }
    }
}

/**
 * Turns a stored JSON array into one line per entry; text that does not parse as an array gives an
 * empty list. An object entry joins its non-blank title, topic, term, point, summary, meaning,
 * how_to_use and reason in that order, so {"term":"X","meaning":"Y"} becomes "X / Y"; other
 * entries use their string form.
 */
private fun studyJsonItemsForReportPack(json: String): List<String> {
    val array = runCatching { JSONArray(json) }
        .getOrElse { JSONArray() }
    return buildList {
        for (i in 0 until array.length()) {
            val value = array.opt(i)
            val text = when (value) {
                is JSONObject -> listOf(
                    value.optString("title"),
                    value.optString("topic"),
                    value.optString("term"),
                    value.optString("point"),
                    value.optString("summary"),
                    value.optString("meaning"),
                    value.optString("how_to_use"),
                    value.optString("reason")
                )
                    .filter { it.isNotBlank() }
                    .joinToString(" / ")
                else -> value?.toString().orEmpty()
            }.trim()
            // Entries that trim to blank, such as an object with none of the listed keys, are
            // dropped.
            if (text.isNotBlank()) add(text)
        }
    }
}

/**
 * Posts a JSON string with the shared headers and a caller-chosen read timeout and returns the raw
 * body of a 2xx reply. The write-then-read order, the errorStream use for other statuses, the
 * error-message fallback chain and the disconnect in finally all match the two request functions
 * above.
 */
private fun postHubJson(
    context: Context,
    endpoint: String,
    anonKey: String,
    body: String,
    readTimeoutMillis: Int
): String {
    val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
        instanceFollowRedirects = true
        connectTimeout = 30_000
        readTimeout = readTimeoutMillis
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        setRequestProperty("Authorization", "Bearer ${aiAuthorizationToken(context, anonKey)}")
        setRequestProperty("apikey", anonKey)
    }
    return try {
        connection.outputStream.use { stream ->
            stream.write(body.toByteArray(Charsets.UTF_8))
        }
        val code = connection.responseCode
        val responseText = if (code in 200..299) {
            connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        } else {
            connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        }
        if (code !in 200..299) {
            val message = runCatching {
                JSONObject(responseText).optString("user_message")
                    .ifBlank { JSONObject(responseText).optString("error") }
            }.getOrDefault("")
            throw IllegalStateException(message.ifBlank { "AI通信に失敗しました。HTTP $code" })
        }
        responseText
    } finally {
        connection.disconnect()
    }
}

/**
 * Renders the pack reply as Markdown-style text with a fixed order of headings; a missing or blank
 * class_theme and any empty list section print 情報不足. Each verification point that is a JSON object
 * becomes three labelled lines with its own defaults, and entries that are not objects are
 * skipped. The trailing copy section uses the server's copy_text, or when that is blank a compact
 * text rebuilt from the same fields.
 */
private fun formatHubReportMaterialPack(json: JSONObject): String {
    return buildString {
        appendLine("# レポート素材パック")
        appendLine()
        appendLine("## 授業テーマ")
        appendLine(json.optString("class_theme").ifBlank { "情報不足" })
        appendReportSection("授業で扱った主な内容", json.optJSONArray("main_contents"))
        appendReportSection("レポートで使えそうな主張", json.optJSONArray("report_claims"))
        appendReportSection("使える具体例", json.optJSONArray("examples"))
        appendReportSection("考察の方向性", json.optJSONArray("discussion_directions"))
        appendReportSection("反対意見・別視点", json.optJSONArray("opposing_views"))
        appendLine()
        appendLine("## 要確認ポイント")
        val checkPoints = json.optJSONArray("verification_points") ?: JSONArray()
        // A missing or empty verification_points array prints one placeholder line; an array
        // holding only non-object entries prints nothing under the heading.
        if (checkPoints.length() == 0) {
            appendLine("・要確認ポイントは確認できない。")
        } else {
            for (i in 0 until checkPoints.length()) {
                val item = checkPoints.optJSONObject(i) ?: continue
                appendLine()
                appendLine("- 要確認の内容：${item.optString("content").ifBlank { "要確認" }}")
                appendLine("- 理由：${item.optString("reason").ifBlank { "要確認" }}")
                appendLine("- レポートでの扱い方：${item.optString("how_to_handle").ifBlank { "断定せず要確認として扱う。" }}")
            }
        }
        appendLine()
        appendLine("# 素材だけコピー用テキスト")
        appendLine(json.optString("copy_text").ifBlank { compactHubReportCopyText(json) })
    }.trim()
}

/**
 * Items are flattened to lines first, so a string item holding newlines becomes several bullets;
 * blank lines are dropped, and an empty result prints a single 情報不足 bullet.
 */
private fun StringBuilder.appendReportSection(title: String, array: JSONArray?) {
    appendLine()
    appendLine("## $title")
    appendLine(hubReportJsonArrayText(array).lines().map { it.trim() }.filter { it.isNotBlank() }.ifEmpty { listOf("情報不足") }.joinToString("\n") { "・$it" })
}

/**
 * Holds the same five sections as the full pack but uses 【】 labels instead of ## headings, for the
 * copy-only block.
 */
private fun compactHubReportCopyText(json: JSONObject): String {
    return buildString {
        appendLine("【授業テーマ】")
        appendLine(json.optString("class_theme").ifBlank { "情報不足" })
        appendHubReportCompactArray("授業で扱った主な内容", json.optJSONArray("main_contents"))
        appendHubReportCompactArray("レポートで使えそうな主張", json.optJSONArray("report_claims"))
        appendHubReportCompactArray("使える具体例", json.optJSONArray("examples"))
        appendHubReportCompactArray("考察の方向性", json.optJSONArray("discussion_directions"))
        appendHubReportCompactArray("反対意見・別視点", json.optJSONArray("opposing_views"))
    }.trim()
}

private fun StringBuilder.appendHubReportCompactArray(title: String, array: JSONArray?) {
    appendLine()
    appendLine("【$title】")
    appendLine(hubReportJsonArrayText(array).lines().map { it.trim() }.filter { it.isNotBlank() }.ifEmpty { listOf("情報不足") }.joinToString("\n") { "・$it" })
}

/**
 * A null array gives an empty string; non-string items come through optString in their string
 * form, and blank entries are skipped.
 */
private fun hubReportJsonArrayText(array: JSONArray?): String {
    if (array == null) return ""
    return buildList {
        for (i in 0 until array.length()) {
            array.optString(i).takeIf { it.isNotBlank() }?.let { add(it) }
        }
    }.joinToString("\n")
}

/**
 * Builds the text sent to the AI for one note: source title and course lines, the short summary,
 * each JSON field flattened to plain text, then the sentences that best match the question or,
 * when none score, the first 1800 characters of the transcript, then the memo. The whole block is
 * cut at 6200 characters, so the memo at the end is the first part lost on a long note.
 */
private fun studyNoteContextForAi(note: StudyNote, question: String): String {
    val excerpts = studyRelevantSnippetsForQuestion(note, question)
    return buildString {
        appendLine("source_title: ${note.lessonTitle.ifBlank { note.pageTitle.ifBlank { "授業ノート" } }}")
        appendLine("course_name: ${note.courseName.ifBlank { "未分類" }}")
        if (note.shortSummary.isNotBlank()) appendLine("3行要約:\n${note.shortSummary}")
        listOf(
            "詳細要約" to note.detailedSummaryJson,
            "セクション別要約" to note.sectionsJson,
            "重要語句" to note.keyTermsJson,
            "レポート論点" to note.reportPointsJson,
            "復習チェックリスト" to note.reviewChecklistJson,
            "不明点" to note.unclearPointsJson
        ).forEach { (label, json) ->
            val text = studyJsonPlainText(json)
            if (text.isNotBlank()) appendLine("$label:\n$text")
        }
        if (excerpts.isNotBlank()) {
            appendLine("問題文に近い抜粋:\n$excerpts")
        } else if (note.transcript.isNotBlank()) {
            appendLine("文字起こし冒頭:\n${note.transcript.take(1800)}")
        }
        if (note.userMemo.isNotBlank()) appendLine("自分メモ:\n${note.userMemo}")
    }.take(6200)
}

/**
 * Applies the same tokenising and scoring as findStudyAnswerCandidates but keeps at most 18
 * tokens, and scores the short summary, flattened detailed summary, sections, key terms, quiz
 * candidates and the transcript; the memo is not searched. It returns up to seven distinct
 * sentences as bullets, each cut to 260 characters, or an empty string when nothing scores.
 */
private fun studyRelevantSnippetsForQuestion(note: StudyNote, question: String): String {
    val tokens = question
        .replace(Regex("[\\s、。！？?.,:;()（）\\[\\]「」『』【】・…]+"), " ")
        .split(Regex("\\s+"))
        .map { it.trim().lowercase(Locale.JAPAN) }
        .filter { it.length >= 2 }
        .distinct()
        .take(18)
    if (tokens.isEmpty()) return ""

    val pool = listOf(
        note.shortSummary,
        studyJsonPlainText(note.detailedSummaryJson),
        studyJsonPlainText(note.sectionsJson),
        studyJsonPlainText(note.keyTermsJson),
        studyJsonPlainText(note.quizCandidatesJson),
        note.transcript
    ).joinToString("\n")
    return studyCandidateSentences(pool)
        .mapNotNull { sentence ->
            val normalized = sentence.lowercase(Locale.JAPAN)
            val score = tokens.sumOf { token ->
                when {
                    normalized.contains(token) -> token.length + 2
                    token.length >= 3 && normalized.contains(token.take(2)) -> 1
                    else -> 0
                }
            }
            if (score > 0) sentence.trim() to score else null
        }
        .sortedByDescending { it.second }
        .distinctBy { it.first }
        .take(7)
        .joinToString("\n") { (sentence, _) -> "・${sentence.take(260)}" }
}

/**
 * Flattens any JSON value into lines of leaf values, dropping object keys and nesting, so
 * {"a":["x","y"]} becomes "x" and "y" on separate lines. Text that fails to parse is returned
 * unchanged, and blank input returns an empty string.
 */
private fun studyJsonPlainText(json: String): String {
    if (json.isBlank()) return ""
    return runCatching {
        fun walk(value: Any?): String = when (value) {
            is JSONArray -> buildString {
                for (i in 0 until value.length()) appendLine(walk(value.opt(i)))
            }
            is JSONObject -> buildString {
                value.keys().forEach { key -> appendLine(walk(value.opt(key))) }
            }
            null -> ""
            else -> value.toString()
        }
        // JSONTokener.nextValue accepts a bare string or number as well as arrays and objects, so
        // scalar JSON also passes through walk.
        walk(JSONTokener(json).nextValue()).trim()
    }.getOrDefault(json)
}

/**
 * Splits text into sentence-like pieces. Literal backslash-n and backslash-quote sequences left
 * from JSON text are unescaped, braces, brackets and quotes become spaces, then the text splits
 * after 。！？?, and on newlines, commas and 、. The lookbehind keeps end punctuation on its sentence,
 * while commas and 、 are removed; pieces shorter than 12 characters after trimming are discarded.
 */
private fun studyCandidateSentences(text: String): List<String> {
    if (text.isBlank()) return emptyList()
    return text
        .replace("\\n", "\n")
        .replace("\\\"", "\"")
        .replace(Regex("[{}\\[\\]\"]"), " ")
        .split(Regex("(?<=[。！？?])|\\n|,|、"))
        .map { it.trim() }
        .filter { it.length >= 12 }
}

/**
 * Compares the note's normalised course name, lesson title and page title with courseKey, which is
 * used as given, so callers pass a key already run through normalizeStudyCourseName. A blank key
 * never matches; otherwise an exact key or a containment match from studyCourseNamesMatch counts.
 */
fun studyNoteMatchesCourse(note: StudyNote, courseKey: String): Boolean {
    if (courseKey.isBlank()) return false
    val noteKeys = listOf(note.courseName, note.lessonTitle, note.pageTitle)
        .map(::normalizeStudyCourseName)
        .filter { it.isNotBlank() }
        .distinct()
    return noteKeys.any { it == courseKey } || noteKeys.any { studyCourseNamesMatch(it, courseKey) }
}

/**
 * Matches a collection by its normalised course name and title, with the same blank-key rule and
 * matching steps as studyNoteMatchesCourse.
 */
fun studyCollectionMatchesCourse(collection: StudyNoteCollection, courseKey: String): Boolean {
    if (courseKey.isBlank()) return false
    val collectionKeys = listOf(collection.courseName, collection.title)
        .map(::normalizeStudyCourseName)
        .filter { it.isNotBlank() }
        .distinct()
    return collectionKeys.any { it == courseKey } || collectionKeys.any { studyCourseNamesMatch(it, courseKey) }
}

/**
 * Treats two keys as the same course when either contains the other, unless they differ only by a
 * trailing letter variant. "統計学入門" and "統計学" match by containment, while "統計学a" and "統計学b", or
 * "統計学a" and "統計学", are rejected by the variant check.
 */
private fun studyCourseNamesMatch(leftKey: String, rightKey: String): Boolean {
    if (leftKey.isBlank() || rightKey.isBlank()) return false
    if (leftKey == rightKey) return true
    if (hasTerminalCourseVariantConflict(leftKey, rightKey)) return false
    return leftKey.contains(rightKey) || rightKey.contains(leftKey)
}

/**
 * Reports a conflict when both keys share a base with different trailing letters, or when one key
 * is a variant whose base equals the whole other key; two keys without a variant never conflict
 * here.
 */
private fun hasTerminalCourseVariantConflict(leftKey: String, rightKey: String): Boolean {
    val leftVariant = terminalCourseVariant(leftKey)
    val rightVariant = terminalCourseVariant(rightKey)
    return when {
        leftVariant != null && rightVariant != null ->
            leftVariant.first == rightVariant.first && leftVariant.second != rightVariant.second
        leftVariant != null -> leftVariant.first == rightKey
        rightVariant != null -> rightVariant.first == leftKey
        else -> false
    }
}

// Splits a key like "<base>a" into base and trailing letter, unless the base itself ends in a lowercase letter.
private fun terminalCourseVariant(key: String): Pair<String, String>? {
    // Because keys are lowercased during normalisation, only lowercase suffixes need checking;
    // "統計学a" splits into "統計学" and "a", while "abc" returns null.
    val match = Regex("^(.+)([a-z])$").matchEntire(key) ?: return null
    val base = match.groupValues[1]
    val suffix = match.groupValues[2]
    if (base.isBlank()) return null
    val lastBaseChar = base.lastOrNull() ?: return null
    if (lastBaseChar in 'a'..'z') return null
    return base to suffix
}

/**
 * Removes the listed site header strings and "Home", strips all whitespace and lowercases with the
 * Japanese locale, so "Data Science" becomes "datascience". The "Home" removal runs before
 * lowercasing, so it only matches that exact casing, and it applies anywhere in the name.
 */
fun normalizeStudyCourseName(value: String): String {
    return value
        .replace("【和歌山大学】Moodle2026", "")
        .replace("【和歌山大学】Moodle2026", "")
        .replace("Home", "")
        .replace(Regex("\\s+"), "")
        .lowercase(Locale.JAPAN)
        .trim()
        .let { normalized ->
            if (normalized.startsWith("ds") && normalized.contains("誘い")) {
                normalized.replaceFirst("ds", "データサイエンスへの")
            } else {
                normalized
            }
        }
}

/**
 * Returns the object entries of a JSON array in order, skipping entries that are not objects;
 * input that does not parse as an array, including blank text, gives an empty list.
 */
fun studyJsonObjects(json: String): List<JSONObject> {
    return runCatching {
        val array = JSONArray(json)
        val items = mutableListOf<JSONObject>()
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let(items::add)
        }
        items
    }.getOrDefault(emptyList())
}
