/*
 * Turns study notes into quiz material: it picks the notes and collections that match a course,
 * ranks note text against a question, builds prompt context strings, and renders a quiz answer or
 * an auto-quiz JSON object as readable text. All matching goes through normalizeQuizText, which
 * trims, lowercases and strips whitespace, so keys compare regardless of spacing or letter case.
 * Note fields that hold JSON are flattened by cleanQuizJsonText before they are shown or scored.
 * aiContext chains quizKeywords into relevantQuizSnippets. None of these functions keeps state
 * between calls.
 */
package com.example.wakayamaportal.study

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns collection references followed by single-note references, all sorted newest first. The
 * course match is loose: a selected "情報科学" matches a note course "情報科学演習" because one normalized
 * key contains the other.
 */
fun buildQuizReferences(
    selectedCourseName: String,
    allNotes: List<StudyNote>,
    allCollections: List<StudyNoteCollection>
): List<StudyReference> {
    val courseKey = normalizeQuizText(selectedCourseName)
    // A blank key would be contained in every other key, so a blank course yields nothing rather
    // than everything.
    if (courseKey.isBlank()) return emptyList()
    val notes = allNotes
        .filter { note ->
            val noteKey = normalizeQuizText(note.courseName)
            // The isNotBlank guard matters because courseKey.contains("") is true, so a note with
            // a blank course would otherwise match any course.
            noteKey.isNotBlank() && (noteKey == courseKey || noteKey.contains(courseKey) || courseKey.contains(noteKey))
        }
        .distinctBy { it.id }
    if (notes.isEmpty()) return emptyList()
    // Collection note ids are resolved only against the filtered notes, so ids of other courses'
    // notes or of absent notes drop out.
    val noteMap = notes.associateBy { it.id }
    val collectionReferences = allCollections
        .filter { collection ->
            val collectionKey = normalizeQuizText(collection.courseName)
            collectionKey.isNotBlank() && (collectionKey == courseKey || collectionKey.contains(courseKey) || courseKey.contains(collectionKey))
        }
        .mapNotNull { collection ->
            val collectionNotes = collection.noteIds.mapNotNull { noteMap[it] }
            // A collection left with no resolvable notes produces no reference.
            if (collectionNotes.isEmpty()) {
                null
            } else {
                StudyReference(
                    id = "collection:${collection.id}",
                    title = collection.title.ifBlank { collection.courseName },
                    description = "まとめノート / ${collectionNotes.size}回分",
                    notes = collectionNotes,
                    createdAt = collection.updatedAt
                )
            }
        }
    // Notes already shown through a matching collection are not listed again on their own.
    val coveredNoteIds = collectionReferences.flatMap { it.notes }.map { it.id }.toSet()
    // Collections are dated by updatedAt and single notes by createdAt, and the final sort mixes
    // both kinds on that one field.
    return collectionReferences
        .plus(
            notes
                .filter { note -> note.id !in coveredNoteIds }
                .map { note ->
                    StudyReference(
                        id = "note:${note.id}",
                        title = note.lessonTitle.ifBlank { note.courseName },
                        description = note.shortSummary.ifBlank { note.transcript.take(120) },
                        notes = listOf(note),
                        createdAt = note.createdAt
                    )
                }
        )
        .sortedByDescending { it.createdAt }
}

/**
 * Unknown type or confidence codes map to empty labels and are left out. For example, answer "A",
 * a blank reason, "fill_blank" and "high" give "A", a blank line, then "形式: 穴埋め / 確信度: 高".
 */
fun formatQuizAnswer(
    answer: String,
    reason: String,
    confidence: String,
    questionType: String
): String {
    val typeLabel = when (questionType) {
        "multiple_choice" -> "四択"
        "fill_blank" -> "穴埋め"
        "short_answer" -> "記述"
        else -> ""
    }
    val confidenceLabel = when (confidence) {
        "high" -> "高"
        "medium" -> "中"
        "low" -> "低"
        else -> ""
    }
    return buildString {
        if (answer.isNotBlank()) appendLine(answer)
        if (reason.isNotBlank()) {
            // Checking the builder itself inserts a separating blank line only when an answer was
            // already written.
            if (isNotBlank()) appendLine()
            appendLine("理由: $reason")
        }
        listOfNotNull(
            typeLabel.takeIf { it.isNotBlank() }?.let { "形式: $it" },
            confidenceLabel.takeIf { it.isNotBlank() }?.let { "確信度: $it" }
        )
            .takeIf { it.isNotEmpty() }
            ?.let { metadata ->
                if (isNotBlank()) appendLine()
                // When both labels are empty, the metadata line and its blank separator are
                // omitted.
                append(metadata.joinToString(" / "))
            }
    }.trim()
}

/**
 * Scores each note by how many distinct question tokens of two or more characters appear in its
 * combined text, then keeps the three best notes that score above zero. Japanese text with no
 * separators stays one token, so it has to match as a whole phrase.
 */
fun localEvidence(question: String, notes: List<StudyNote>): List<QuizAnswerCandidate> {
    val tokens = question
        .split(Regex("\\s+|、|。|,|\\.|\\n"))
        .map { normalizeQuizText(it) }
        .filter { it.length >= 2 }
        .distinct()
    return notes.mapNotNull { note ->
        val source = listOf(
            note.shortSummary,
            note.detailedSummaryJson,
            note.sectionsJson,
            note.keyTermsJson,
            note.transcript
        ).joinToString("\n")
        val normalized = normalizeQuizText(source)
        val score = tokens.count { normalized.contains(it) }
        if (score > 0) {
            score to QuizAnswerCandidate(
                title = note.lessonTitle.ifBlank { note.courseName },
                text = source.cleanQuizJsonText().take(260),
                citation = note.lessonTitle.ifBlank { note.courseName }
            )
        } else {
            null
        }
    }
        .sortedByDescending { it.first }
        .take(3)
        .map { it.second }
}

/**
 * Every labelled line ends with a newline before the 5,000-character cut, so the later sections
 * are the ones lost when the note is long.
 */
fun StudyNote.quizGenerationContext(): String {
    return listOf(
        "科目: $courseName",
        "授業: $lessonTitle",
        "まず見る要約: $shortSummary",
        "詳細要約: ${detailedSummaryJson.cleanQuizJsonText()}",
        "セクション別要約: ${sectionsJson.cleanQuizJsonText()}",
        "重要語句: ${keyTermsJson.cleanQuizJsonText()}",
        "課題・提出物チェック: ${assignmentsJson.cleanQuizJsonText()}",
        "復習チェック: ${reviewChecklistJson.cleanQuizJsonText()}",
        "レポートに使える視点: ${reportPointsJson.cleanQuizJsonText()}",
        "不明点・確認ポイント: ${unclearPointsJson.cleanQuizJsonText()}"
    ).joinToString("") { "$it\n" }
        .take(5_000)
}

fun StudyNote.aiContext(question: String): String {
    val keywords = quizKeywords(question)
    // Returns an empty string when no keyword occurs in any sentence.
    val evidence = relevantQuizSnippets(keywords)
    return buildString {
        appendLine("科目: $courseName")
        appendLine("授業: $lessonTitle")
        appendLine("要約: $shortSummary")
        appendLine("重要語句: ${keyTermsJson.cleanQuizJsonText()}")
        appendLine("詳細: ${detailedSummaryJson.cleanQuizJsonText()}")
        if (evidence.isNotBlank()) {
            appendLine("関連する抜粋: $evidence")
        } else {
            // With no matching excerpt, the first 1,600 transcript characters stand in as
            // evidence.
            appendLine("文字起こし冒頭: ${transcript.take(1_600)}")
        }
    }.take(4_200)
}

/**
 * Splits on a wider set of separators than localEvidence, including colons and Japanese brackets,
 * and keeps at most 18 keywords in order of first appearance.
 */
fun quizKeywords(question: String): List<String> {
    return question
        .split(Regex("\\s+|、|。|,|\\.|\\n|:|：|\\(|\\)|（|）|「|」|『|』|【|】"))
        .map { normalizeQuizText(it) }
        .filter { it.length >= 2 }
        .distinct()
        .take(18)
}

fun StudyNote.relevantQuizSnippets(keywords: List<String>): String {
    if (keywords.isEmpty()) return ""
    val source = listOf(
        shortSummary,
        detailedSummaryJson,
        sectionsJson,
        keyTermsJson,
        transcript
    ).joinToString("\n").cleanQuizJsonText()
    return source
        .split(Regex("(?<=[。！？!?])|\\n+"))
        .map { it.trim() }
        .filter { it.length >= 12 }
        .mapNotNull { sentence ->
            val normalized = normalizeQuizText(sentence)
            // For keywords ["光合成", "葉緑"], a sentence containing 光合成 scores 3 + 2 = 5 and one
            // containing 葉緑 scores 2 + 2 = 4. A sentence that holds only 光合 scores 1 through the
            // two-character prefix rule.
            val score = keywords.sumOf { keyword ->
                when {
                    normalized.contains(keyword) -> keyword.length + 2
                    keyword.length >= 3 && normalized.contains(keyword.take(2)) -> 1
                    else -> 0
                }
            }
            if (score > 0) score to sentence else null
        }
        .sortedByDescending { it.first }
        .distinctBy { it.second }
        .take(6)
        .joinToString("\n") { "・${it.second.take(240)}" }
}

/**
 * Builds Markdown with four fixed sections in a set order. A missing or empty array prints "情報不足",
 * entries that are not objects are skipped, missing fields print empty, and a blank difficulty
 * shows "標準".
 */
fun formatAutoQuiz(json: JSONObject): String {
    val builder = StringBuilder()
    builder.appendLine("# 自動小テスト")
    val insufficient = json.optString("insufficient_information").trim()
    if (insufficient.isNotBlank()) {
        builder.appendLine()
        builder.appendLine(insufficient)
    }
    builder.appendLine()
    builder.appendLine("## 一問一答")
    val shortAnswers = json.optJSONArray("short_answer") ?: JSONArray()
    if (shortAnswers.length() == 0) builder.appendLine("情報不足")
    for (index in 0 until shortAnswers.length()) {
        shortAnswers.optJSONObject(index)?.let { question ->
            builder.appendLine()
            builder.appendLine("- 問題：${question.optString("question")}")
            builder.appendLine("- 答え：${question.optString("answer")}")
            builder.appendLine("- 解説：${question.optString("explanation")}")
            builder.appendLine("- 難易度：${question.optString("difficulty").ifBlank { "標準" }}")
        }
    }

    builder.appendLine()
    builder.appendLine("## 選択問題")
    val choices = json.optJSONArray("multiple_choice") ?: JSONArray()
    if (choices.length() == 0) builder.appendLine("情報不足")
    for (index in 0 until choices.length()) {
        choices.optJSONObject(index)?.let { question ->
            val choice = question.optJSONObject("choices") ?: JSONObject()
            builder.appendLine()
            builder.appendLine("- 問題：${question.optString("question")}")
            builder.appendLine("- A：${choice.optString("A")}")
            builder.appendLine("- B：${choice.optString("B")}")
            builder.appendLine("- C：${choice.optString("C")}")
            builder.appendLine("- D：${choice.optString("D")}")
            builder.appendLine("- 正解：${question.optString("correct")}")
            builder.appendLine("- 解説：${question.optString("explanation")}")
            builder.appendLine("- 難易度：${question.optString("difficulty").ifBlank { "標準" }}")
        }
    }

    builder.appendLine()
    builder.appendLine("## 記述問題")
    val written = json.optJSONArray("written") ?: JSONArray()
    if (written.length() == 0) builder.appendLine("情報不足")
    for (index in 0 until written.length()) {
        written.optJSONObject(index)?.let { question ->
            builder.appendLine()
            builder.appendLine("- 問題：${question.optString("question")}")
            builder.appendLine("- 模範回答：${question.optString("model_answer")}")
            builder.appendLine("- 採点ポイント：${question.optString("grading_points")}")
            builder.appendLine("- 難易度：${question.optString("difficulty").ifBlank { "標準" }}")
        }
    }

    builder.appendLine()
    builder.appendLine("## レポート発展問題")
    val report = json.optJSONArray("report_development") ?: JSONArray()
    if (report.length() == 0) builder.appendLine("情報不足")
    for (index in 0 until report.length()) {
        report.optJSONObject(index)?.let { question ->
            builder.appendLine()
            builder.appendLine("- 問い：${question.optString("question")}")
            builder.appendLine("- 考えるヒント：${question.optString("hints")}")
            builder.appendLine("- 使えそうな授業内容：${question.optString("usable_class_content")}")
        }
    }
    // The trim removes the trailing newline left by the last appendLine.
    return builder.toString().trim()
}

/**
 * Java's \s does not match the ideographic space U+3000 by default, which is why it is removed
 * separately.
 */
fun normalizeQuizText(value: String): String =
    value.trim()
        .lowercase(Locale.JAPAN)
        .replace(Regex("\\s+"), "")
        .replace("\u3000", "")

/**
 * Turns literal backslash-n and backslash-quote sequences into real characters, blanks out
 * brackets, braces and quotes, then collapses whitespace. For example, ["a","b"] becomes "a , b".
 */
fun String.cleanQuizJsonText(): String =
    replace("\\n", "\n")
        .replace("\\\"", "\"")
        .replace(Regex("[\\[\\]{}\"]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
