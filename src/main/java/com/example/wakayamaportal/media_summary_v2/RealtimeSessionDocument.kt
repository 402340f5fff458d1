/*
 * Builds a live transcript from realtime recognition results: lines committed from earlier
 * sessions, plus the paragraph lines of the active session. The active session's raw text is
 * replaced in full each time a cumulative final arrives. applyFinalEmission decides whether a
 * final extends the active session, is a shorter rewrite to ignore, or starts a new session after
 * committing the old one. formatInterim trims interim text against the same state and remembers
 * the result, so commitPendingInterimFallback can later promote it. takeCurrentPartText drains the
 * raw text gathered since its last call.
 */
package com.example.wakayamaportal.media_summary_v2

/**
 * Realtime 文字起こしのドキュメント（確定済みの行と現在のセッションの全文）。
 *
 * - [takeCurrentPartText]: 現在のパートの全文を重複除去して返し、パートをリセットする。
 * - [applyFinalEmission]: 確定テキストを取り込み paragraph 化する。
 * - [commitPendingInterimFallback]: 最後の interim を補完確定する（取りこぼし対策）。
 * - [formatInterim]: 行化しない表示用の interim 文字列を返す。
 */
internal class RealtimeSessionDocument {
    /**
     * Lines of finished sessions; the class only appends to this list.
     */
    private val committedLines: MutableList<LiveTranscriptLine> = mutableListOf()
    /**
     * Raw texts of sessions committed since the last takeCurrentPartText, which clears it.
     */
    private val currentPartCommittedTexts: MutableList<String> = mutableListOf()
    /**
     * Cumulative raw text of the current session; blank means no session is active.
     */
    private var activeSessionRaw: String = ""
    /**
     * Paragraph lines for activeSessionRaw, rebuilt index by index so existing lines keep their
     * startMs.
     */
    private var activeSessionLines: MutableList<LiveTranscriptLine> = mutableListOf()
    /**
     * Last interim string shown to the user, kept as the candidate for
     * commitPendingInterimFallback.
     */
    private var lastFormattedInterim: String = ""

    /**
     * Committing here makes the first final from the new socket start a fresh session, instead of
     * being compared as a cumulative continuation.
     */
    fun startNewSocketSession() {
        commitActiveSession()
        lastFormattedInterim = ""
    }

    fun takeCurrentPartText(): String {
        val cumulativeParts = buildList {
            addAll(currentPartCommittedTexts)
            if (activeSessionRaw.isNotBlank()) add(activeSessionRaw)
        }
        // Commit moves the active lines into committedLines so they stay visible; the raw text it
        // appends is dropped by the clear below, since cumulativeParts already holds it.
        commitActiveSession()
        currentPartCommittedTexts.clear()
        lastFormattedInterim = ""
        return deduplicateTranscriptText(cumulativeParts.joinToString("\n\n"))
    }

    /**
     * Returns the full line list after a change, or null when the final changes nothing.
     */
    fun applyFinalEmission(raw: String, timestampMs: Long): List<LiveTranscriptLine>? {
        val cleaned = normalizeSmartDocumentText(raw)
        if (cleaned.isBlank()) return null

        // With no active session, text repeated from the last four committed lines is cut off
        // before a new session starts.
        if (activeSessionRaw.isBlank()) {
            val trimmed = trimCrossSessionBoundaryOverlap(committedLines.takeLast(4), cleaned)
            if (trimmed.isBlank()) return null
            activeSessionRaw = trimmed
            activeSessionLines = buildParagraphLines(
                cleanedDocument = trimmed,
                previousLines = emptyList(),
                timestampMs = timestampMs,
            ).toMutableList()
            lastFormattedInterim = ""
            return currentAllLines()
        }

        val prevNorm = normalizeTranscriptKey(activeSessionRaw)
        val inNorm = normalizeTranscriptKey(cleaned)
        // A final whose normalized key matches the current one is a no-op.
        if (inNorm.isEmpty() || inNorm == prevNorm) return null

        // A continuation replaces the raw text and reuses the old lines for their start times; a
        // much shorter subset rewrite returns null and keeps the longer text.
        if (isSameCumulativeSmartSession(activeSessionRaw, cleaned)) {
            if (!isTruncatedSubsetRewrite(activeSessionRaw, prevNorm, cleaned, inNorm)) {
                activeSessionRaw = cleaned
                activeSessionLines = buildParagraphLines(
                    cleanedDocument = cleaned,
                    previousLines = activeSessionLines,
                    timestampMs = timestampMs,
                ).toMutableList()
                lastFormattedInterim = ""
                return currentAllLines()
            }
            return null
        }

        // Not a continuation, so the old session is committed and this final opens a new one, as
        // in the first branch.
        commitActiveSession()
        val trimmed = trimCrossSessionBoundaryOverlap(committedLines.takeLast(4), cleaned)
        if (trimmed.isBlank()) return null
        activeSessionRaw = trimmed
        activeSessionLines = buildParagraphLines(
            cleanedDocument = trimmed,
            previousLines = emptyList(),
            timestampMs = timestampMs,
        ).toMutableList()
        lastFormattedInterim = ""
        return currentAllLines()
    }

    /**
     * 最後の interim を補完確定する。
     *
     * - [lastFormattedInterim] の末尾がまだドキュメントに無ければ append。
     */
    fun commitPendingInterimFallback(timestampMs: Long): List<LiveTranscriptLine>? {
        val interim = lastFormattedInterim.trim()
        // The interim is consumed once, even when it is rejected below.
        lastFormattedInterim = ""
        if (interim.isBlank()) return null

        val interimKey = normalizeTranscriptKey(interim)
        if (interimKey.length < 3) return null

        val recentTail = currentAllLines().takeLast(4)
        val tailKey = recentTail.joinToString("") { normalizeTranscriptKey(it.text) }
        // Only the last 320 normalized characters of the last four lines are searched.
        val windowKey = tailKey.takeLast(320)
        if (windowKey.isNotEmpty()) {
            // A key of 6 or more is dropped when it ends the window; a key of 10 or more is
            // dropped anywhere in it. For example, an 8-character key found mid-window is still
            // appended.
            if (interimKey.length >= 6 && windowKey.endsWith(interimKey)) return null
            if (interimKey.length >= 10 && windowKey.contains(interimKey)) return null
        }

        var pending = trimCrossSessionBoundaryOverlap(recentTail, interim)
        if (pending.isBlank() || normalizeTranscriptKey(pending).length < 3) return null

        // The pending text is joined onto the active session, or becomes the session's raw text
        // when none is active.
        if (activeSessionRaw.isNotBlank()) {
            pending = joinTranscriptPieces(activeSessionRaw, pending)
        }
        activeSessionRaw = pending
        activeSessionLines = buildParagraphLines(
            cleanedDocument = pending,
            previousLines = activeSessionLines,
            timestampMs = timestampMs,
        ).toMutableList()
        return currentAllLines()
    }

    /**
     * interim の表示用整形。改行・paragraph 境界は作らない。
     * [activeSessionRaw] と重なる場合は、その末尾以降だけを表示し重複を抑える。
     */
    fun formatInterim(raw: String): String {
        val cleaned = cleanInterimJapaneseSpacing(raw)
        if (cleaned.isBlank()) {
            lastFormattedInterim = ""
            return ""
        }
        val interimMap = normalizedTextAndPositions(cleaned)
        if (interimMap.text.isEmpty()) {
            lastFormattedInterim = ""
            return ""
        }

        val activeKey = normalizeTranscriptKey(activeSessionRaw)
        val recentTailLine = activeSessionLines.lastOrNull() ?: committedLines.lastOrNull()
        val recentTailKey = recentTailLine?.let { normalizeTranscriptKey(it.text) }.orEmpty()
        // Compares against the last 600 keys of the active session, or else the last 300 keys of
        // the newest line.
        val sessionKey = buildString {
            if (activeKey.isNotEmpty()) append(activeKey.takeLast(600))
            else if (recentTailKey.isNotEmpty()) append(recentTailKey.takeLast(300))
        }

        val display = when {
            sessionKey.isEmpty() -> cleaned
            // The interim is already at the end of the shown text, so nothing is displayed.
            interimMap.text.length >= 6 && sessionKey.endsWith(interimMap.text) -> ""
            // A cumulative interim repeating the active text shows only what follows it, mapped
            // back from normalized counts to raw positions.
            activeKey.length >= 6 &&
                interimMap.text.startsWith(activeKey) ->
                sliceAfterNormalizedCount(cleaned, interimMap.positions, activeKey.length)
            recentTailKey.length >= 6 &&
                interimMap.text.startsWith(recentTailKey) ->
                sliceAfterNormalizedCount(cleaned, interimMap.positions, recentTailKey.length)
            else -> {
                val overlap = findSuffixPrefixOverlap(
                    leftNorm = sessionKey,
                    rightNorm = interimMap.text,
                    minOverlap = 6,
                    maxCheckLimit = 600,
                )
                // Slices only when the overlap leaves some text; a full overlap falls back to
                // showing the whole interim.
                if (overlap >= 6 && overlap < interimMap.text.length) {
                    sliceAfterNormalizedCount(cleaned, interimMap.positions, overlap)
                } else {
                    cleaned
                }
            }
        }.trim()
        // Stored even when empty, so an empty display leaves nothing to promote later.
        lastFormattedInterim = display
        return display
    }

    fun currentAllLines(): List<LiveTranscriptLine> =
        committedLines + activeSessionLines

    /** final が直前より大幅に短く、内容が既存の部分集合に近い言い直しかを判定する */
    private fun isTruncatedSubsetRewrite(
        prevRaw: String,
        prevNorm: String,
        inRaw: String,
        inNorm: String,
    ): Boolean {
        // Previous keys under 36 never count, and the incoming text must be under 75% of that
        // length. For example, with 40 previous keys the incoming text needs at most 29.
        if (prevNorm.length < 36) return false
        if (inNorm.length >= (prevNorm.length * 0.75).toInt()) return false
        if (prevNorm.contains(inNorm)) return true

        val prevContent = extractContentChars(prevRaw)
        val inContent = extractContentChars(inRaw)
        // Fallback checks: at least 72% of content characters, or 70% of bigrams, must also appear
        // in the previous text.
        if (inContent.length >= 6 && prevContent.length >= inContent.length) {
            val coverage = multisetIntersectionCount(charUnigrams(inContent), charUnigrams(prevContent))
            if (coverage.toDouble() / inContent.length >= 0.72) return true
        }

        val prevBigrams = charBigrams(prevNorm)
        val inBigrams = charBigrams(inNorm)
        if (inBigrams.isNotEmpty() && prevBigrams.isNotEmpty()) {
            val coverage = multisetIntersectionCount(inBigrams, prevBigrams)
            if (coverage.toDouble() / inBigrams.size >= 0.70) return true
        }
        return false
    }

    /**
     * Lines and raw text are moved separately, so either one can be empty without affecting the
     * other.
     */
    private fun commitActiveSession() {
        if (activeSessionLines.isNotEmpty()) {
            committedLines += activeSessionLines
            activeSessionLines.clear()
        }
        if (activeSessionRaw.isNotBlank()) {
            currentPartCommittedTexts.add(activeSessionRaw)
            activeSessionRaw = ""
        }
    }

    private fun buildParagraphLines(
        cleanedDocument: String,
        previousLines: List<LiveTranscriptLine>,
        timestampMs: Long,
    ): List<LiveTranscriptLine> =
        splitSmartDocumentParagraphs(cleanedDocument).mapIndexed { index, paragraph ->
            previousLines.getOrNull(index)?.copy(text = paragraph)
                ?: LiveTranscriptLine(
                    startMs = timestampMs,
                    text = paragraph,
                    source = "realtime",
                )
        }

    private fun trimCrossSessionBoundaryOverlap(
        priorTail: List<LiveTranscriptLine>,
        incoming: String,
    ): String {
        if (priorTail.isEmpty()) return incoming
        // Only the last 240 normalized keys of the prior tail are compared.
        val tailKey = priorTail.joinToString("") { normalizeTranscriptKey(it.text) }.takeLast(240)
        if (tailKey.isEmpty()) return incoming

        val incomingMap = normalizedTextAndPositions(incoming)
        if (incomingMap.text.isEmpty()) return ""
        // Incoming text of 6 or more keys that already ends the tail is a pure repeat and becomes
        // empty.
        if (incomingMap.text.length >= 6 && tailKey.endsWith(incomingMap.text)) return ""

        val overlap = findSuffixPrefixOverlap(
            leftNorm = tailKey,
            rightNorm = incomingMap.text,
            minOverlap = 8,
        )
        // An overlap must reach 8 keys to be cut; otherwise the incoming text is kept whole.
        if (overlap <= 0) return incoming
        return sliceAfterNormalizedCount(incoming, incomingMap.positions, overlap)
    }
}
