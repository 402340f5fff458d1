/*
 * Derives, from one timetable entry, the values a syllabus lookup needs (day code, cleaned title,
 * term code), plus a cross-quarter matching key, a validity check and a two-line teacher label.
 * Every method is a pure function of the constructor fields, so the calls can come in any order.
 */
package com.example.wakayamaportal.timetable

import java.util.Locale

data class Subject(
    val id:            String,
    val title:         String,
    val teacher:       String,
    /** 時間割上の科目識別子。 */
    val timetableCode: String = "",
    val classroom:     String = "",
    /** 0=月, 1=火, 2=水, 3=木, 4=金, 5=土, 6=日 */
    val weekday: Int,
    /** 時限（1以上） */
    val period: Int,
    val credits:        Int = 2,
    val quarter:        Int = 1,           // 1〜4
    val isRemote:              Boolean = false,
    /**
     * シラバスの実施タームコード。
     * 空の場合は [quarter] からタームコード（4〜7）へマッピングする。
     */
    val syllabusGakkiHint: String = "",
) {
    /**
     * シラバスAPIの `dayCode`。アプリ時間割は月=0…日=6、APIは月=1…日=7。
     */
    fun syllabusDayCode(): String = "${weekday + 1}"

    /**
     * 科目名のみシラバスに送る。先頭の ◆◇● 等の飾りと、末尾のデータサイエンスへの誘いのクラス表記（AB）を除き、
     * 「DS誘い」は正式名に置き換える。
     */
    fun syllabusSearchTitle(): String {
        var t = title
            .replace(Regex("^[◆◇●○■□▲△▶▷・\\s]+"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
        // The strip above runs first so this anchored pattern can match. For example, "◆DS 誘い Ｂ"
        // becomes "データサイエンスへの誘い", and both full-width and ASCII A/B are accepted.
        t = t.replace(
            Regex("^DS\\s*誘い\\s*[ABＡＢ]$", RegexOption.IGNORE_CASE),
            "データサイエンスへの誘い",
        )
        // Drops the class letter only when the title is exactly the course name plus A/B; other
        // titles pass through unchanged.
        t = t.replace(
            Regex("^(データサイエンスへの誘い)\\s*[ABＡＢ]$", RegexOption.IGNORE_CASE),
            "$1",
        )
        return t
    }

    /** シラバスの「実施ターム」と対応付ける値。ヒント優先。 */
    fun syllabusQuarterCode(): String =
        syllabusGakkiHint.ifBlank { quarterToSyllabusCode() }

    /**
     * Maps quarters 1–4 to term codes 4–7. Any other value passes through as its own digits, so 5
     * gives "5".
     */
    private fun quarterToSyllabusCode(): String = when (quarter) {
        1 -> "4"
        2 -> "5"
        3 -> "6"
        4 -> "7"
        else -> "$quarter"
    }

    /** シラバス名と時間割の照合用（◆◇先頭・空白差を除く）。 */
    private fun normalizedTitleForPairing(): String =
        title.replace(Regex("^[◆◇●○■□▲△▶▷・\\s]+"), "")
            .replace(Regex("\\s+"), "")
            .lowercase(Locale.JAPAN)
            .trim()

    /**
     * クォーター横断で同一コマとみなす安定キー（科目名・教員・曜日・時限）。
     */
    fun creditMatchKey(): String =
        "meta:${normalizedTitleForPairing()}|${teacher.trim()}|$weekday|$period"

    /**
     * 時間割表に載せてよい科目か。曜限外の空抽出や、名称なし・未登録だけのダミーを除く。
     * いずれか一つでも欠ければ false。
     */
    fun isValidTimetableSubject(): Boolean {
        if (weekday !in 0..6 || period <= 0) return false
        val t = title.trim().replace(Regex("\\s+"), "")
        if (t.isBlank()) return false
        // Matches "未登録" anywhere in the whitespace-stripped title.
        if ("未登録" in t) return false
        return true
    }

    /**
     * 時間割セル用に担当教員を短く整形（名前を縦に並べる）。
     * 括弧表記の除去・空白正規化後、スペース区切りが無ければ姓の長さを推定して「姓」「名」に区切り、
     * スペース区切りが2つ以上なら姓は先頭要素、名は残りを結合して [姓, 名] にする。
     */
    fun teacherDisplayName(): String {
        // removeSurrounding strips only when both brackets are present, and it runs before trim.
        var plain = teacher
            .removeSurrounding("（", "）")
            .removeSurrounding("(", ")")
            .trim()
            .replace(Regex("\\s+"), " ")
        if (plain.isBlank()) return ""
        val collapsed = plain.replace(" ", "")
        // Short names come back on one line with spaces removed, so "山田 太郎" becomes "山田太郎".
        if (collapsed.length < 5) return collapsed

        val parts = plain.split(' ').filter { it.isNotBlank() }
        when {
            // The first token is the surname and the rest are joined, so "A B C" becomes "A\nBC".
            parts.size >= 2 -> {
                val surname = parts.first()
                val rest = parts.drop(1).joinToString("")
                return "$surname\n$rest"
            }
            else -> {
                plain = collapsed
            }
        }

        // The surname is 3 characters when the third character is a listed kanji, else 2, so
        // "佐々木太郎" becomes "佐々木\n太郎".
        val surnameLen = when {
            plain.getOrNull(2) in setOf(
                '野', '田', '川', '本', '山', '岡', '原', '村', '島', '澤', '谷', '森', '木', '口',
                '中', '藤', '井', '松', '竹'
            ) -> 3
            else -> 2
        }.coerceAtMost(plain.length - 1)
        val surname = plain.take(surnameLen)
        val given = plain.drop(surnameLen)
        return "$surname\n$given"
    }
}
