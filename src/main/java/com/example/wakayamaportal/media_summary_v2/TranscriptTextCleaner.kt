/*
 * Cleans and merges Japanese speech-recognition text, both for live streaming emissions and for
 * chunked, timestamped transcripts. Comparisons run on a normalized key that keeps only lowercased
 * letters and digits. normalizedTextAndPositions also records the raw index of each kept
 * character, so a cut found in normalized space can be applied back to the raw text through the
 * slice helpers. mergeRealtimeTranscriptEmission decides whether a new emission is skipped,
 * appended (possibly only its new suffix) or replaces the last committed line; it tries exact
 * prefix checks, suffix-prefix overlap, tail anchors and finally sentence alignment, in that
 * order. Similarity is multiset Dice over character unigrams and bigrams, vetoed by
 * hasIncompatibleIdentifiers. The section functions split text at timestamp headers, deduplicate
 * lines and sentences, and trim overlap against a rolling normalized tail carried from one section
 * to the next.
 */
package com.example.wakayamaportal.media_summary_v2

/**
 * Runs of digits, compared as ordered lists to detect conflicting numbers between two texts.
 */
private val DigitRunRegex = Regex("\\d+")
/**
 * Matches a single lowercase ASCII letter with no ASCII letter on either side. It is applied to
 * normalized keys, where spaces are already gone, so it only catches letters flanked by digits or
 * non-ASCII characters.
 */
private val IsolatedAsciiLetterRegex = Regex("(?<![a-z])[a-z](?![a-z])")
/**
 * Matches spaces or tabs that sit between two characters from the listed CJK and full-width
 * ranges. The neighbours are lookarounds, so only the blanks are removed and adjacent gaps in a
 * run all match in one pass.
 */
private val JapaneseInterCharSpaceRegex = Regex("(?<=[\\u3000-\\u303F\\u3040-\\u309F\\u30A0-\\u30FF\\u4E00-\\u9FFF\\uFF01-\\uFF60])[ \\t]+(?=[\\u3000-\\u303F\\u3040-\\u309F\\u30A0-\\u30FF\\u4E00-\\u9FFF\\uFF01-\\uFF60])")
/**
 * A whole line such as "[0:00-0:30]" or "[1:02:03-1:02:40]": minutes or hours with one or two
 * digits, and an optional seconds part on each side.
 */
private val TimestampHeaderRegex = Regex("^\\[\\d{1,2}:\\d{2}(?::\\d{2})?-\\d{1,2}:\\d{2}(?::\\d{2})?\\]$")
/**
 * One sentence is a run of characters that are neither terminators nor newlines, followed by any
 * number of terminators. The ending punctuation therefore stays with its sentence, and trailing
 * text without a terminator still forms a final segment.
 */
private val SentenceSegmentRegex = Regex("[^\u3002\uff01\uff1f!?\\n]+[\u3002\uff01\uff1f!?]*")

/** Joins incremental ASR text pieces without adding spaces in Japanese. */
fun joinTranscriptPieces(existing: String, addition: String): String {
    // When one side is blank, the other side is returned trimmed. For example, "hello " + " world"
    // gives "hello world", while two Japanese pieces are glued directly. "OK" followed by a kana
    // gets no space, because the kana is outside the ASCII range.
    if (existing.isBlank()) return addition.trim()
    if (addition.isBlank()) return existing.trim()
    val left = existing.trimEnd()
    val right = addition.trimStart()
    val leftLast = left.last()
    val rightFirst = right.first()
    // A space is only inserted between two printable ASCII characters.
    val separator = if (leftLast in '!'..'~' && rightFirst in '!'..'~') " " else ""
    return left + separator + right
}

/**
 * Lines are consumed in the given order and nothing sorts them. Each line either extends the last
 * paragraph or starts a new one. With the defaults, lines starting at 0, 20000 and 55000 ms give
 * two paragraphs, because the third line's gap from the paragraph end is 55000 - 20000 = 35000 >
 * 30000.
 */
fun groupLiveTranscriptParagraphs(
    lines: List<LiveTranscriptLine>,
    maxSpanMs: Long = 90000L,
    maxGapMs: Long = 30000L,
    maxChars: Int = 260
): List<LiveTranscriptParagraph> {
    if (lines.isEmpty()) return emptyList()
    val out = mutableListOf<LiveTranscriptParagraph>()
    for (line in lines) {
        val text = line.text.trim()
        // Blank lines are dropped and never break a paragraph.
        if (text.isBlank()) continue
        val last = out.lastOrNull()
        // A new paragraph starts on a source change, a gap larger than maxGapMs, a span larger
        // than maxSpanMs, or when the combined raw lengths would exceed maxChars.
        if (last == null ||
            last.source != line.source ||
            line.startMs - last.endMs > maxGapMs ||
            line.startMs - last.startMs > maxSpanMs ||
            last.text.length + text.length > maxChars
        ) {
            // A paragraph takes the id of its first line. endMs tracks the start time of its
            // latest line, not that line's end.
            out.add(
                LiveTranscriptParagraph(
                    id = line.id,
                    startMs = line.startMs,
                    endMs = line.startMs,
                    text = text,
                    source = line.source
                )
            )
        } else {
            val idx = out.lastIndex
            // maxOf keeps endMs from moving backwards if a later line reports an earlier start.
            out[idx] = last.copy(
                endMs = maxOf(last.endMs, line.startMs),
                text = joinTranscriptPieces(last.text, text)
            )
        }
    }
    return out
}

/**
 * Applies the same gap and span limits as groupLiveTranscriptParagraphs to an interim that has not
 * been committed yet, treating elapsedMillis as the interim's start. Only paragraphs whose source
 * is "realtime" qualify. The length test counts only the paragraph's own text. Example: a
 * paragraph spanning 0–40000 ms with elapsedMillis 65000 has gap 25000 and span 65000, so it
 * attaches while its text is under 260 chars.
 */
fun shouldAttachInterimToLastParagraph(
    last: LiveTranscriptParagraph?,
    elapsedMillis: Long,
    maxSpanMs: Long = 90000L,
    maxGapMs: Long = 30000L,
    maxChars: Int = 260
): Boolean {
    if (last == null || last.source != "realtime") return false
    val gap = elapsedMillis - last.endMs
    val span = elapsedMillis - last.startMs
    return gap <= maxGapMs && span <= maxSpanMs && last.text.length < maxChars
}

/**
 * Decides how a new ASR emission relates to the committed texts. The checks run in order and the
 * first decisive one wins: an exact repeat or older prefix means Skip, cumulative growth of the
 * last line means ReplaceLast or a suffix Append, then repeats in the recent tail, suffix-prefix
 * overlap, tail-anchor merge and sentence-level revision merge. Anything left is treated as new
 * speech.
 */
fun mergeRealtimeTranscriptEmission(
    previousTexts: List<String>,
    incoming: String,
    allowReplaceLast: Boolean = true
): RealtimeMergeAction {
    // Stutter inside the emission is removed first, so every later comparison sees the
    // deduplicated form.
    val trimmed = deduplicateTranscriptText(incoming.trim())
    if (trimmed.isBlank()) return RealtimeMergeAction.Skip
    // The positions from this mapping are what later turn a normalized cut length back into a raw
    // substring.
    val incomingNorm = normalizedTextAndPositions(trimmed)
    if (incomingNorm.text.isEmpty()) return RealtimeMergeAction.Skip
    if (previousTexts.isEmpty()) return RealtimeMergeAction.Append(trimmed)

    val last = previousTexts.last()
    val lastNorm = normalizeTranscriptKey(last)

    if (incomingNorm.text == lastNorm) return RealtimeMergeAction.Skip
    // The incoming text is a prefix of the last line, which means an older partial result arriving
    // late. The 4-char minimum keeps tiny fragments from being swallowed.
    if (incomingNorm.text.length >= 4 && lastNorm.startsWith(incomingNorm.text)) {
        return RealtimeMergeAction.Skip
    }
    // The last line is growing cumulatively. Example: last "hello there" (key "hellothere", 10
    // chars) and incoming "hello there friend". If replacement is allowed and both are short, the
    // whole line is replaced. Otherwise the slice after 10 normalized chars, "friend", is
    // appended.
    if (lastNorm.length >= 4 && incomingNorm.text.startsWith(lastNorm) && incomingNorm.text.length > lastNorm.length) {
        if (allowReplaceLast && last.length < 180 && trimmed.length <= 220) {
            return RealtimeMergeAction.ReplaceLast(trimmed)
        }
        val suffix = sliceAfterNormalizedCount(trimmed, incomingNorm.positions, lastNorm.length)
        return if (suffix.isBlank()) RealtimeMergeAction.Skip else RealtimeMergeAction.Append(suffix)
    }

    // All committed keys joined without separators; overlap and anchor searches run against this
    // string.
    val allPrevNorm = previousTexts.joinToString("") { normalizeTranscriptKey(it) }
    // Only the last six texts, capped at 600 normalized chars, are used for the repeat checks
    // below.
    val tailPrevNorm = previousTexts
        .takeLast(6)
        .joinToString("") { normalizeTranscriptKey(it) }
        .takeLast(600)
    if (tailPrevNorm.isNotEmpty()) {
        // Shorter matches must sit at the very end of the tail; matches of 12 or more chars may
        // appear anywhere inside it.
        if (incomingNorm.text.length >= 6 && tailPrevNorm.endsWith(incomingNorm.text)) {
            return RealtimeMergeAction.Skip
        }
        if (incomingNorm.text.length >= 12 && tailPrevNorm.contains(incomingNorm.text)) {
            return RealtimeMergeAction.Skip
        }
    }

    if (allPrevNorm.isNotEmpty()) {
        // The search is bounded by the shorter key and by 16000 chars. Example: committed key
        // ending "thequickbrown" and incoming "quick brown fox" overlap by 10 chars, so "fox" is
        // appended.
        val maxCheck = minOf(allPrevNorm.length, incomingNorm.text.length, 16_000)
        val overlap = findSuffixPrefixOverlap(allPrevNorm, incomingNorm.text, 6, maxCheck)
        if (overlap > 0) {
            val suffix = sliceAfterNormalizedCount(trimmed, incomingNorm.positions, overlap)
            return if (suffix.isBlank()) RealtimeMergeAction.Skip else RealtimeMergeAction.Append(suffix)
        }
    }

    // At least 8 committed chars are needed because 8 is the shortest anchor tryTailAnchorMerge
    // accepts.
    if (allPrevNorm.length >= 8) {
        tryTailAnchorMerge(
            previousTexts = previousTexts,
            allPrevNorm = allPrevNorm,
            last = last,
            lastNorm = lastNorm,
            cleaned = trimmed,
            incomingNorm = incomingNorm,
            allowReplaceLast = allowReplaceLast
        )?.let { return it }
    }

    // The sentence-level fallback returns null when it finds no relation, and then the whole
    // emission is appended.
    trySmartRevisionMerge(
        previousTexts = previousTexts,
        allPrevNorm = allPrevNorm,
        last = last,
        cleaned = trimmed,
        incomingNorm = incomingNorm,
        allowReplaceLast = allowReplaceLast
    )?.let { return it }

    return RealtimeMergeAction.Append(trimmed)
}

/** Trims the part of an interim line that is already present in the committed texts. */
fun trimCommittedPrefixFromInterim(previousTexts: List<String>, interim: String): String {
    val trimmed = interim.trim()
    if (trimmed.isBlank()) return ""
    if (previousTexts.isEmpty()) return trimmed
    return when (val action = mergeRealtimeTranscriptEmission(previousTexts, trimmed, allowReplaceLast = false)) {
        is RealtimeMergeAction.Append -> action.text
        is RealtimeMergeAction.ReplaceLast -> action.updated
        RealtimeMergeAction.Skip -> ""
    }
}

/**
 * Takes the last N normalized chars of the committed text, N from 40 down to 8, and looks for
 * their last occurrence in the incoming key. Longer anchors are tried first, so the first accepted
 * hit is the most specific one. An anchor found beyond expectedIncomingEnd is ignored. For a
 * 100-char committed key that limit is 100 + max(24, 25) = 125. Returns null when no anchor
 * qualifies.
 */
private fun tryTailAnchorMerge(
    previousTexts: List<String>,
    allPrevNorm: String,
    last: String,
    lastNorm: String,
    cleaned: String,
    incomingNorm: NormalizedMapping,
    allowReplaceLast: Boolean
): RealtimeMergeAction? {
    val maxAnchor = minOf(allPrevNorm.length, 40)
    val expectedIncomingEnd = allPrevNorm.length + maxOf(24, allPrevNorm.length / 4)
    for (anchorLen in maxAnchor downTo 8) {
        val anchor = allPrevNorm.takeLast(anchorLen)
        val anchorIdx = incomingNorm.text.lastIndexOf(anchor)
        if (anchorIdx < 0 || anchorIdx > expectedIncomingEnd) continue
        // A short anchor found deep in the incoming text may be coincidental. It is accepted only
        // if the text before it resembles the committed text before the anchor, with a bigram Dice
        // of at least 0.25.
        if (anchorLen < 12 && anchorIdx > 8) {
            val prewindow = allPrevNorm.dropLast(anchorLen).takeLast(maxOf(anchorIdx, 24))
            val incomingWindow = incomingNorm.text.substring(0, anchorIdx)
            if (multisetDice(charBigrams(prewindow), charBigrams(incomingWindow)) < 0.25) continue
        }
        val suffixStart = anchorIdx + anchorLen
        // Raw incoming text up to and including the anchor, despite the variable name.
        val overlapNorm = sliceUpToNormalizedCount(cleaned, incomingNorm.positions, suffixStart)
        val suffix = sliceAfterNormalizedCount(cleaned, incomingNorm.positions, suffixStart)

        // The anchor reaches the end of the incoming text, so nothing is new. The emission is
        // either a rewording of the last line or is dropped.
        if (suffix.isBlank()) {
            if (isRewordedDuplicate(last, cleaned)) {
                // The 0.75 factor keeps a replacement from shrinking the line much: for a 100-char
                // last line, the incoming text needs at least 75 chars.
                return if (allowReplaceLast && cleaned.length >= (last.length * 0.75).toInt()) {
                    RealtimeMergeAction.ReplaceLast(cleaned)
                } else {
                    RealtimeMergeAction.Skip
                }
            }
            if (previousTexts.size >= 2) {
                val multiLast = previousTexts.fold("") { acc, t -> joinTranscriptPieces(acc, t) }
                if (isRewordedDuplicate(multiLast, cleaned)) return RealtimeMergeAction.Skip
            }
            // No decision was possible with this anchor; shorter anchors are still tried.
            continue
        }

        val overlapSource = if (previousTexts.size == 1) last else previousTexts.fold("") { acc, t ->
            joinTranscriptPieces(acc, t)
        }
        // Conflicting numbers or isolated letters in the overlapping part reject anchors shorter
        // than 16 chars, and the loop moves on to the next shorter one.
        if (hasIncompatibleIdentifiers(overlapSource, overlapNorm) && anchorLen < 16) {
            continue
        }

        // The whole line is replaced when only one text is committed or when the overlapping part
        // rewords the last line. Otherwise just the text after the anchor is appended.
        if (
            allowReplaceLast &&
            cleaned.length <= 220 &&
            (previousTexts.size == 1 || isRewordedDuplicate(last, overlapNorm))
        ) {
            return RealtimeMergeAction.ReplaceLast(cleaned)
        }
        return RealtimeMergeAction.Append(suffix)
    }
    return null
}

/**
 * Sentence-level fallback for revised emissions where the ASR rewrote earlier words. It first
 * tries to align incoming sentences with committed sentences. It then tests similarity against the
 * last line, several recent lines and the whole history. Finally it looks for a cumulative prefix
 * whose cut is snapped to punctuation. Returns null when none of these applies.
 */
private fun trySmartRevisionMerge(
    previousTexts: List<String>,
    allPrevNorm: String,
    last: String,
    cleaned: String,
    incomingNorm: NormalizedMapping,
    allowReplaceLast: Boolean
): RealtimeMergeAction? {
    val previousSentences = previousTexts.flatMap { splitTranscriptSentences(it) }
    val incomingSentences = splitTranscriptSentences(cleaned)

    // A single-sentence emission that rewords the last line replaces it when long enough;
    // otherwise it is dropped.
    if (incomingSentences.size <= 1 && isRewordedDuplicate(last, cleaned)) {
        return if (allowReplaceLast && cleaned.length >= (last.length * 0.75).toInt()) {
            RealtimeMergeAction.ReplaceLast(cleaned)
        } else {
            RealtimeMergeAction.Skip
        }
    }

    if (previousSentences.isNotEmpty() && incomingSentences.isNotEmpty()) {
        val alignment = alignCoveredSentencePrefix(previousSentences, incomingSentences, allPrevNorm)
        if (alignment != null && alignment.coveredIncomingCount > 0) {
            // Covered incoming sentences are rejoined so they can be tested against the last line;
            // the remaining sentences form the part to append.
            val coveredText = incomingSentences
                .take(alignment.coveredIncomingCount)
                .fold("") { acc, s -> joinTranscriptPieces(acc, s) }
            val suffix = incomingSentences
                .drop(alignment.coveredIncomingCount)
                .fold("") { acc, s -> joinTranscriptPieces(acc, s) }
            // Every incoming sentence is already covered, so there is nothing new to append.
            if (suffix.isBlank()) {
                return if (
                    allowReplaceLast &&
                    (previousTexts.size == 1 || isRewordedDuplicate(last, cleaned)) &&
                    cleaned.length >= (last.length * 0.75).toInt()
                ) {
                    RealtimeMergeAction.ReplaceLast(cleaned)
                } else {
                    RealtimeMergeAction.Skip
                }
            }
            if (
                allowReplaceLast &&
                cleaned.length <= 220 &&
                (previousTexts.size == 1 || isRewordedDuplicate(last, coveredText))
            ) {
                return RealtimeMergeAction.ReplaceLast(cleaned)
            }
            return RealtimeMergeAction.Append(suffix)
        }
    }

    // Marks an emission whose final sentence (at least 12 normalized chars) matches no committed
    // sentence and appears nowhere in the committed key. When set, the rewording shortcuts below
    // are skipped so the new sentence is not lost.
    val lastSentence = incomingSentences.lastOrNull().orEmpty()
    val lastSentenceNorm = normalizeTranscriptKey(lastSentence)
    val newLastEmbedded =
        incomingSentences.size >= 2 &&
            lastSentenceNorm.length >= 12 &&
            !previousSentences.any { sentencesMatch(it, lastSentence) } &&
            lastSentenceNorm !in allPrevNorm

    if (!newLastEmbedded && isRewordedDuplicate(last, cleaned)) {
        return if (allowReplaceLast && cleaned.length >= (last.length * 0.75).toInt()) {
            RealtimeMergeAction.ReplaceLast(cleaned)
        } else {
            RealtimeMergeAction.Skip
        }
    }

    if (!newLastEmbedded && previousTexts.size >= 2) {
        // Despite its name, this joins the last four committed texts.
        val lastTwo = previousTexts.takeLast(4).fold("") { acc, s -> joinTranscriptPieces(acc, s) }
        if (isRewordedDuplicate(lastTwo, cleaned)) return RealtimeMergeAction.Skip
        val cumulativePrev = previousTexts.fold("") { acc, s -> joinTranscriptPieces(acc, s) }
        // The full history is checked only when it differs from the recent join, which avoids
        // repeating the same comparison.
        if (cumulativePrev.length != lastTwo.length && isRewordedDuplicate(cumulativePrev, cleaned)) {
            return RealtimeMergeAction.Skip
        }
    }

    // A single sentence that rewords any of the six most recent committed sentences is dropped.
    if (incomingSentences.size == 1) {
        val recentSentences = previousSentences.takeLast(6)
        if (recentSentences.any { isRewordedDuplicate(it, cleaned) }) {
            return RealtimeMergeAction.Skip
        }
    }

    val lastNorm = normalizeTranscriptKey(last)
    // This applies only when the incoming key is more than 4 chars longer than a last line of at
    // least 12 chars. That guarantees the incoming key is at least 17 chars, which
    // findCumulativePrefixMatchCount needs.
    if (lastNorm.length >= 12 && incomingNorm.text.length > lastNorm.length + 4) {
        val cumulativeCut = findCumulativePrefixMatchCount(
            previousText = last,
            previousNormLen = lastNorm.length,
            cleanedIncoming = cleaned,
            incomingNorm = incomingNorm
        )
        if (cumulativeCut > 0) {
            if (allowReplaceLast && last.length < 180 && cleaned.length <= 240) {
                return RealtimeMergeAction.ReplaceLast(cleaned)
            }
            // The cut is moved to nearby clause punctuation so the appended suffix starts at a
            // clause rather than mid-word.
            val cutAt = snapCutToNearbyClauseBoundary(cleaned, incomingNorm.positions, cumulativeCut)
            val suffix = sliceAfterNormalizedCount(cleaned, incomingNorm.positions, cutAt)
            return if (suffix.isBlank()) RealtimeMergeAction.Skip else RealtimeMergeAction.Append(suffix)
        }
    }

    // The same cumulative-prefix test against the whole history, used when several texts were
    // committed.
    if (previousTexts.size >= 2 && allPrevNorm.length >= 16) {
        if (incomingNorm.text.length > allPrevNorm.length + 4) {
            val cumulativePrev = previousTexts.fold("") { acc, s -> joinTranscriptPieces(acc, s) }
            val cumulativeCut = findCumulativePrefixMatchCount(
                previousText = cumulativePrev,
                previousNormLen = allPrevNorm.length,
                cleanedIncoming = cleaned,
                incomingNorm = incomingNorm
            )
            if (cumulativeCut > 0) {
                val cutAt = snapCutToNearbyClauseBoundary(cleaned, incomingNorm.positions, cumulativeCut)
                val suffix = sliceAfterNormalizedCount(cleaned, incomingNorm.positions, cutAt)
                return if (suffix.isBlank()) RealtimeMergeAction.Skip else RealtimeMergeAction.Append(suffix)
            }
        }
    }

    return null
}

/**
 * Aligns the leading incoming sentences with previously committed sentences and returns how many
 * incoming sentences are already covered, together with the last matched previous sentence index.
 */
private fun alignCoveredSentencePrefix(
    prevSentences: List<String>,
    incomingSentences: List<String>,
    allPrevNorm: String
): SentencePrefixAlignment? {
    // Despite its name, this indexes previous sentences: the search window starts six sentences
    // before the end.
    val incomingStarts = (prevSentences.size - 6).coerceAtLeast(0)
    // Candidate starts are the last six previous sentences, then up to the first four. With 10
    // previous sentences that gives 4..9 followed by 0..3, and no index appears twice.
    val candidateStarts = buildList {
        for (i in incomingStarts until prevSentences.size) add(i)
        val fromZeroLimit = minOf(4, incomingStarts)
        for (i in 0 until fromZeroLimit) add(i)
    }

    var best: SentencePrefixAlignment? = null
    for (startIdx in candidateStarts) {
        var prevIdx = startIdx
        var prefixIncomingIdx = 0
        var matchedCount = 0
        var lastMatched = -1

        // Each step tries four strategies in order: a direct match within the next four previous
        // sentences, two previous sentences merged against one incoming, two incoming merged
        // against one previous, and skipping a short incoming sentence.
        while (prefixIncomingIdx < incomingSentences.size && prevIdx < prevSentences.size) {
            val incoming = incomingSentences[prefixIncomingIdx]
            val scanEnd = minOf(prevIdx + 3, prevSentences.lastIndex)
            val exactMatch = (prevIdx..scanEnd).firstOrNull { sentencesMatch(prevSentences[it], incoming) }
            if (exactMatch != null) {
                prevIdx = exactMatch + 1
                prefixIncomingIdx++
                matchedCount++
                lastMatched = exactMatch
                continue
            }

            val prevPairEnd = prevIdx + 1
            if (prevPairEnd < prevSentences.size) {
                val mergedPrev = joinTranscriptPieces(prevSentences[prevIdx], prevSentences[prevPairEnd])
                if (sentencesMatch(mergedPrev, incoming)) {
                    prevIdx += 2
                    prefixIncomingIdx++
                    matchedCount++
                    lastMatched = prevPairEnd
                    continue
                }
            }

            val incomingPairEnd = prefixIncomingIdx + 1
            if (incomingPairEnd < incomingSentences.size) {
                val mergedIncoming = joinTranscriptPieces(incoming, incomingSentences[incomingPairEnd])
                val pairScanEnd = minOf(prevIdx + 3, prevSentences.lastIndex)
                val pairMatch = (prevIdx..pairScanEnd).firstOrNull { sentencesMatch(prevSentences[it], mergedIncoming) }
                if (pairMatch != null) {
                    prefixIncomingIdx += 2
                    matchedCount++
                    prevIdx = pairMatch + 1
                    lastMatched = pairMatch
                    continue
                }
            }

            // Skips a short unmatched incoming sentence when the one after it matches nearby.
            val droppedNorm = normalizeTranscriptKey(incoming)
            // A skip needs at least one earlier match and a key of 1 to 9 chars. The skipped
            // sentence counts as covered but not as matched.
            if (matchedCount > 0 && droppedNorm.length in 1..9 && prefixIncomingIdx + 1 < incomingSentences.size) {
                val afterDrop = incomingSentences[prefixIncomingIdx + 1]
                val recoverScanEnd = minOf(prevIdx + 3, prevSentences.lastIndex)
                val recovered = (prevIdx..recoverScanEnd).firstOrNull {
                    sentencesMatch(prevSentences[it], afterDrop)
                }
                if (recovered != null) {
                    prefixIncomingIdx++
                    continue
                }
            }

            break
        }

        // An alignment that started at an early sentence is kept only if it ended within the last
        // three previous sentences.
        if (matchedCount == 0) continue
        val matchedAnchorNearWindow = startIdx >= incomingStarts
        val matchedPrevNearCumulativeTail = lastMatched >= prevSentences.size - 3
        if (!matchedAnchorNearWindow && !matchedPrevNearCumulativeTail) continue

        // Following incoming sentences of 10 or more normalized chars that appear in the last 600
        // committed chars are also counted as covered.
        while (prefixIncomingIdx < incomingSentences.size) {
            val tailNorm = normalizeTranscriptKey(incomingSentences[prefixIncomingIdx])
            if (tailNorm.length < 10 || !allPrevNorm.takeLast(600).contains(tailNorm)) break
            prefixIncomingIdx++
        }

        val candidate = SentencePrefixAlignment(prefixIncomingIdx, lastMatched)
        // The alignment covering more incoming sentences wins; on a tie, the one whose last match
        // is later in the history wins.
        if (
            best == null ||
            candidate.coveredIncomingCount > best.coveredIncomingCount ||
            (
                candidate.coveredIncomingCount == best.coveredIncomingCount &&
                    candidate.lastMatchedPrevIndex > best.lastMatchedPrevIndex
                )
        ) {
            best = candidate
        }
    }
    return best
}

/**
 * Sentences match when their keys are equal, or when one contains the other, the shorter has at
 * least 8 chars and the length ratio is at least 0.72. Example: 10 vs 13 chars gives 0.77, so
 * containment counts. Everything else falls back to isRewordedDuplicate.
 */
private fun sentencesMatch(prevSentence: String, incomingSentence: String): Boolean {
    val prevNorm = normalizeTranscriptKey(prevSentence)
    val incomingNorm = normalizeTranscriptKey(incomingSentence)
    if (prevNorm.isEmpty() || incomingNorm.isEmpty()) return false
    if (prevNorm == incomingNorm) return true
    val minLen = minOf(prevNorm.length, incomingNorm.length)
    if (minLen >= 8 &&
        (prevNorm.contains(incomingNorm) || incomingNorm.contains(prevNorm)) &&
        minLen.toDouble() / maxOf(prevNorm.length, incomingNorm.length) >= 0.72
    ) {
        return true
    }
    return isRewordedDuplicate(prevSentence, incomingSentence)
}

/**
 * Tries cut points at 100, 90, 110, 80 and 120 percent of previousNormLen, clamped to 12..incoming
 * length-1, and returns the first whose raw incoming prefix rewords previousText, or 0. Example:
 * 50 gives 50, 45, 55, 40, 60 by integer division. The incoming key must be at least 13 chars
 * long, or the clamp range is empty and coerceIn throws.
 */
private fun findCumulativePrefixMatchCount(
    previousText: String,
    previousNormLen: Int,
    cleanedIncoming: String,
    incomingNorm: NormalizedMapping
): Int {
    val candidates = listOf(
        previousNormLen,
        previousNormLen * 9 / 10,
        previousNormLen * 11 / 10,
        previousNormLen * 8 / 10,
        previousNormLen * 12 / 10
    ).map { it.coerceIn(12, incomingNorm.text.length - 1) }.distinct()
    for (cutCount in candidates) {
        val prefixForCheck = sliceUpToNormalizedCount(
            cleanedIncoming,
            incomingNorm.positions,
            cutCount
        )
        if (isRewordedDuplicate(previousText, prefixForCheck)) return cutCount
    }
    return 0
}

/**
 * Maps the target count to the raw index of that normalized char and looks within 12 raw chars
 * either side for the nearest clause punctuation or newline. minByOrNull returns the first index
 * among equal distances. takeIf discards the result when every candidate scored Int.MAX_VALUE,
 * meaning no boundary was found. The new count is the number of normalized chars at or before the
 * boundary, kept at least 1. Out-of-range targets are returned unchanged.
 */
private fun snapCutToNearbyClauseBoundary(
    raw: String,
    positions: IntArray,
    targetCount: Int
): Int {
    if (targetCount <= 0 || targetCount >= positions.size) return targetCount
    val targetRawEnd = positions[(targetCount - 1).coerceIn(0, positions.lastIndex)]
    val window = 12
    val start = (targetRawEnd - window).coerceAtLeast(0)
    val end = (targetRawEnd + window).coerceAtMost(raw.lastIndex)
    val boundaryRawIdx = (start..end).minByOrNull { idx ->
        when (raw[idx]) {
            '。', '、', '！', '？', '!', '?', '\n' -> kotlin.math.abs(idx - targetRawEnd)
            else -> Int.MAX_VALUE
        }
    }?.takeIf { raw[it] == '。' || raw[it] == '、' || raw[it] == '！' || raw[it] == '？' || raw[it] == '!' || raw[it] == '?' || raw[it] == '\n' }
    return if (boundaryRawIdx != null) {
        var count = 0
        for (pos in positions) {
            if (pos <= boundaryRawIdx) count++ else break
        }
        count.coerceIn(1, positions.size)
    } else {
        targetCount
    }
}

/**
 * Trimmed sentence segments with empties dropped. Text without terminators comes back as a single
 * element.
 */
private fun splitTranscriptSentences(text: String): List<String> {
    val value = text.trim()
    return SentenceSegmentRegex.findAll(value)
        .map { it.value.trim() }
        .filter { it.isNotEmpty() }
        .toList()
}

/** True when two Japanese ASR fragments describe the same utterance despite transcription wobble. */
fun isRewordedDuplicate(existing: String, candidate: String): Boolean {
    val aNorm = normalizeTranscriptKey(existing)
    val bNorm = normalizeTranscriptKey(candidate)
    val shortestNorm = minOf(aNorm.length, bNorm.length)
    if (shortestNorm < 12) return false
    if (aNorm == bNorm) return true
    val lengthRatio = shortestNorm.toDouble() / maxOf(aNorm.length, bNorm.length)
    if (lengthRatio < 0.55) return false
    if (hasIncompatibleIdentifiers(existing, candidate)) return false

    val bigramDice = multisetDice(charBigrams(aNorm), charBigrams(bNorm))
    val aContent = extractContentChars(existing)
    val bContent = extractContentChars(candidate)
    // Content chars drop hiragana and punctuation. They are used only when both sides keep at
    // least 6; otherwise the bigram score stands in for both content scores.
    val useContent = minOf(aContent.length, bContent.length) >= 6
    val unigramDice = if (useContent) multisetDice(charUnigrams(aContent), charUnigrams(bContent)) else bigramDice
    val bigramContentDice = if (useContent) {
        multisetDice(charBigrams(aContent), charBigrams(bContent))
    } else {
        bigramDice
    }

    // A tail is everything from the 45% mark, for example from index 9 of a 20-char key. Texts
    // sharing a start but ending differently fail the tail test.
    val aTailNorm = aNorm.substring(aNorm.length * 45 / 100)
    val bTailNorm = bNorm.substring(bNorm.length * 45 / 100)
    val tailNormDice = multisetDice(charBigrams(aTailNorm), charBigrams(bTailNorm))
    val aTailContent = if (useContent) aContent.substring(aContent.length * 45 / 100) else ""
    val bTailContent = if (useContent) bContent.substring(bContent.length * 45 / 100) else ""
    val tailContentDice = when {
        useContent && minOf(aTailContent.length, bTailContent.length) >= 3 ->
            multisetDice(charUnigrams(aTailContent), charUnigrams(bTailContent))
        else -> tailNormDice
    }
    val tailHit = tailNormDice >= 0.30 || tailContentDice >= 0.45
    if (!tailHit) return false

    if (bigramDice >= 0.65 && bigramContentDice >= 0.52) return true
    if (useContent &&
        unigramDice >= 0.70 &&
        bigramContentDice >= 0.58 &&
        bigramDice >= 0.40
    ) {
        return true
    }
    return false
}

/**
 * Compares, in order, the digit runs and the isolated letters found in the two normalized keys.
 * Only the shared-length prefix is compared, so ["3","15"] vs ["3"] is compatible while ["3"] vs
 * ["4"] is not. Punctuation is gone in the keys, so "3.5" is read as the single run "35".
 */
private fun hasIncompatibleIdentifiers(rawA: String, rawB: String): Boolean {
    val a = normalizeTranscriptKey(rawA)
    val b = normalizeTranscriptKey(rawB)
    val digitA = DigitRunRegex.findAll(a).map { it.value }.toList()
    val digitB = DigitRunRegex.findAll(b).map { it.value }.toList()
    if (digitA.isNotEmpty() && digitB.isNotEmpty() && digitA != digitB) {
        val shared = minOf(digitA.size, digitB.size)
        if (digitA.take(shared) != digitB.take(shared)) return true
    }
    val asciiA = IsolatedAsciiLetterRegex.findAll(a).map { it.value }.toList()
    val asciiB = IsolatedAsciiLetterRegex.findAll(b).map { it.value }.toList()
    if (asciiA.isNotEmpty() && asciiB.isNotEmpty() && asciiA != asciiB) {
        val shared = minOf(asciiA.size, asciiB.size)
        if (asciiA.take(shared) != asciiB.take(shared)) return true
    }
    return false
}

/** Keeps only ASCII letters and digits, katakana and kanji, lowercased. */
internal fun extractContentChars(raw: String): String = buildString(raw.length) {
    for (ch in raw) {
        // Full-width ASCII is folded first, so full-width digits and letters count as content.
        val normalized = normalizeFullWidthAscii(ch)
        if (isTranscriptContentChar(normalized)) {
            append(normalized.lowercaseChar())
        }
    }
}

private fun isTranscriptContentChar(ch: Char): Boolean {
    if (ch in '0'..'9' || ch in 'a'..'z' || ch in 'A'..'Z') return true
    if (ch in 'ァ'..'ヺ' || ch == 'ー') return true
    val block = Character.UnicodeBlock.of(ch)
    return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
        block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
        block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
}

internal fun charUnigrams(text: String): List<String> = text.map { it.toString() }

/**
 * A one-char text yields itself as its only token, and empty text yields none.
 */
internal fun charBigrams(text: String): List<String> {
    if (text.length < 2) return if (text.isEmpty()) emptyList() else listOf(text)
    return (0..text.length - 2).map { idx -> text.substring(idx, idx + 2) }
}

/**
 * Each token in right consumes one remaining count from left. Example: [ab, ab, bc] and [ab, bc,
 * bc] share 2 tokens.
 */
internal fun multisetIntersectionCount(left: List<String>, right: List<String>): Int {
    if (left.isEmpty() || right.isEmpty()) return 0
    val counts = HashMap<String, Int>(left.size * 2)
    for (token in left) {
        counts[token] = (counts[token] ?: 0) + 1
    }
    var common = 0
    for (token in right) {
        val remaining = counts[token] ?: 0
        if (remaining > 0) {
            common++
            counts[token] = remaining - 1
        }
    }
    return common
}

/**
 * Dice coefficient 2·common/(|left|+|right|); the example above gives 4/6 ≈ 0.67. Either side
 * empty gives 0.0.
 */
private fun multisetDice(left: List<String>, right: List<String>): Double {
    if (left.isEmpty() || right.isEmpty()) return 0.0
    return 2.0 * multisetIntersectionCount(left, right) / (left.size + right.size).toDouble()
}

/** Collapses repeated blanks and removes spacing artifacts between Japanese characters in a single line. */
fun cleanInterimJapaneseSpacing(raw: String): String {
    val trimmed = raw.trim()
    val collapsed = trimmed.replace(Regex("[ \\t]{2,}"), " ")
    val stripped = JapaneseInterCharSpaceRegex.replace(
        JapaneseInterCharSpaceRegex.replace(collapsed, ""),
        ""
    )
    return stripped.trim()
}

/**
 * Normalizes line breaks, cleans Japanese spacing on each line and joins the non-blank lines
 * as paragraphs separated by a blank line.
 */
internal fun normalizeSmartDocumentText(raw: String): String {
    val normalizedLineBreaks = raw.replace("\r\n", "\n").replace('\r', '\n').trim()
    if (normalizedLineBreaks.isBlank()) return ""
    // Splitting on newline runs makes every non-blank line its own paragraph, however many blank
    // lines separated them.
    val paragraphs = normalizedLineBreaks.split(Regex("\\n+"))
        .map { paragraph -> cleanInterimJapaneseSpacing(paragraph) }
        .filter { it.isNotBlank() }
    return paragraphs.joinToString("\n\n")
}

/**
 * Splits a document into display paragraphs; paragraphs longer than [maxParagraphChars]
 * are broken up at sentence boundaries.
 */
fun splitSmartDocumentParagraphs(
    documentText: String,
    maxParagraphChars: Int = 260
): List<String> {
    val normalized = normalizeSmartDocumentText(documentText)
    if (normalized.isBlank()) return emptyList()
    // The normalized text already separates paragraphs with blank lines, so this split recovers
    // them.
    val rawParagraphs = normalized.split(Regex("\\n+"))
        .map { it.trim() }
        .filter { it.isNotBlank() }
    val out = mutableListOf<String>()
    for (paragraph in rawParagraphs) {
        if (paragraph.length <= maxParagraphChars) {
            out.add(paragraph)
            continue
        }
        val sentences = splitTranscriptSentences(paragraph)
        // A long paragraph with only one sentence is kept whole, even beyond maxParagraphChars.
        if (sentences.size <= 1) {
            out.add(paragraph)
            continue
        }
        var chunk = ""
        for (sentence in sentences) {
            val candidate = if (chunk.isEmpty()) sentence else joinTranscriptPieces(chunk, sentence)
            // Sentences are packed greedily into the current chunk. Example: with the limit 260, a
            // 200-char chunk followed by an 80-char sentence is flushed, and the sentence starts
            // the next chunk.
            val flush = chunk.isNotEmpty() &&
                chunk.length + sentence.length > maxParagraphChars
            if (flush) {
                out.add(chunk)
                chunk = sentence
            } else {
                chunk = candidate
            }
        }
        if (chunk.isNotBlank()) out.add(chunk)
    }
    return out
}

/** True when [incomingDoc] is an ASR cumulative extension/rewrite of [previousDoc]. */
fun isSameCumulativeSmartSession(previousDoc: String, incomingDoc: String): Boolean {
    val prevNorm = normalizeTranscriptKey(previousDoc)
    val incomingNorm = normalizeTranscriptKey(incomingDoc)
    if (prevNorm.isEmpty() || incomingNorm.isEmpty()) return false
    if (prevNorm == incomingNorm) return true
    if (prevNorm.length >= 4 && incomingNorm.startsWith(prevNorm)) return true
    if (incomingNorm.length >= 4 && prevNorm.startsWith(incomingNorm)) return true

    val incomingExtendsCumulative = incomingNorm.length >= prevNorm.length + 12
    if (!incomingExtendsCumulative) {
        // Rewording and identifier checks apply only when the two texts are of similar length.
        if (isRewordedDuplicate(previousDoc, incomingDoc)) return true
        if (hasIncompatibleIdentifiers(previousDoc, incomingDoc)) return false
    }

    val prevContent = extractContentChars(previousDoc)
    val incomingContent = extractContentChars(incomingDoc)
    // Despite its name, this is coverage rather than Dice: the fraction of previous content chars
    // also found in the incoming text.
    val unigramDice = if (prevContent.length >= 4 && incomingContent.isNotEmpty()) {
        multisetIntersectionCount(charUnigrams(prevContent), charUnigrams(incomingContent)) /
            prevContent.length.toDouble()
    } else {
        0.0
    }
    val prevBigrams = charBigrams(prevNorm)
    val incomingBigrams = charBigrams(incomingNorm)
    val bigramDice = if (prevBigrams.isNotEmpty() && incomingBigrams.isNotEmpty()) {
        multisetIntersectionCount(prevBigrams, incomingBigrams) / prevBigrams.size.toDouble()
    } else {
        0.0
    }

    // The first 70 raw chars of the previous text are compared with the first max(110, head length
    // + 45) chars of the incoming text, which allows for inserted words near the start.
    val prevHead = previousDoc.take(70)
    val incomingHeadLimit = maxOf(110, prevHead.length + 45)
    val incomingHead = incomingDoc.take(incomingHeadLimit)
    val prevHeadContent = extractContentChars(prevHead)
    val incomingHeadContent = extractContentChars(incomingHead)
    val headUnigramDice = if (prevHeadContent.length >= 4 && incomingHeadContent.isNotEmpty()) {
        multisetIntersectionCount(charUnigrams(prevHeadContent), charUnigrams(incomingHeadContent)) /
            prevHeadContent.length.toDouble()
    } else {
        val prevHeadNorm = normalizeTranscriptKey(prevHead)
        val incomingHeadNorm = normalizeTranscriptKey(incomingHead)
        val prevHeadBigrams = charBigrams(prevHeadNorm)
        val incomingHeadBigrams = charBigrams(incomingHeadNorm)
        if (prevHeadBigrams.isNotEmpty() && incomingHeadBigrams.isNotEmpty()) {
            multisetIntersectionCount(prevHeadBigrams, incomingHeadBigrams) /
                prevHeadBigrams.size.toDouble()
        } else {
            0.0
        }
    }

    if (incomingExtendsCumulative) {
        // For an extending text, the head must be covered along with the whole by unigrams or
        // bigrams. Alternatively, a previous key of at least 40 chars may match on strong unigram
        // coverage alone.
        return headUnigramDice >= 0.45 && (unigramDice >= 0.55 || bigramDice >= 0.42) ||
            (prevNorm.length >= 40 && unigramDice >= 0.72)
    }

    // Tails are the last max(24, half) raw chars of each text.
    val prevTailContent = extractContentChars(previousDoc.takeLast(maxOf(24, previousDoc.length / 2)))
    val incomingTailContent = extractContentChars(incomingDoc.takeLast(maxOf(24, incomingDoc.length / 2)))
    val tailMatches = if (minOf(prevTailContent.length, incomingTailContent.length) >= 3) {
        multisetDice(charUnigrams(prevTailContent), charUnigrams(incomingTailContent)) >= 0.42
    } else {
        bigramDice >= 0.55
    }
    return headUnigramDice >= 0.60 && unigramDice >= 0.70 && tailMatches
}

/** Builds a transcript from chunks ordered by index, one timestamped section per chunk. */
fun mergeChunkTranscripts(chunks: List<MediaSummaryChunk>): String {
    val sections = chunks
        .sortedBy { it.chunkIndex }
        .map { chunk ->
            val startLabel = formatMediaSummaryDuration(chunk.startMs)
            val endLabel = formatMediaSummaryDuration(chunk.endMs)
            TranscriptSection("[$startLabel-$endLabel]", chunk.transcript)
        }
    return renderCleanedSections(sections)
}

/**
 * Text with no header lines becomes a single section without a header.
 */
fun deduplicateTranscriptText(raw: String): String {
    if (raw.isBlank()) return ""
    val sections = splitTimestampSections(raw)
    return renderCleanedSections(sections)
}

/**
 * Splits raw text at header lines matched by TimestampHeaderRegex. Lines before the first header
 * form a section without a header, and two headers in a row leave the first with an empty body.
 * Body lines are kept unchanged until flush joins and trims them.
 */
private fun splitTimestampSections(raw: String): List<TranscriptSection> {
    val out = mutableListOf<TranscriptSection>()
    var header: String? = null
    val bodyLines = mutableListOf<String>()

    fun flush() {
        val body = bodyLines.joinToString("\n").trim()
        if (header != null || body.isNotBlank()) {
            out.add(TranscriptSection(header, body))
        }
        bodyLines.clear()
    }

    for (line in raw.replace("\r\n", "\n").replace('\r', '\n').lines()) {
        val trimmed = line.trim()
        if (TimestampHeaderRegex.matches(trimmed)) {
            if (header != null || bodyLines.isNotEmpty()) {
                flush()
            }
            header = trimmed
        } else {
            bodyLines.add(line)
        }
    }
    flush()
    return out
}

/**
 * Carries the last 240 normalized chars of emitted text across sections. Each body is deduplicated
 * and then loses any leading overlap of at least 8 chars with that tail. A body of at least 12
 * chars that the tail already ends with is dropped entirely.
 */
private fun renderCleanedSections(sections: List<TranscriptSection>): String {
    val parts = mutableListOf<String>()
    var cumulativeTranscriptTailNorm = ""
    for (section in sections) {
        var body = deduplicateSectionBody(section.body)
        if (body.isNotBlank() && cumulativeTranscriptTailNorm.isNotEmpty()) {
            body = trimLeadingOverlap(cumulativeTranscriptTailNorm, body, 8)
        }
        if (body.isNotBlank()) {
            val bodyNorm = normalizeTranscriptKey(body)
            if (bodyNorm.length >= 12 && cumulativeTranscriptTailNorm.endsWith(bodyNorm)) {
                body = ""
            } else if (bodyNorm.isNotEmpty()) {
                cumulativeTranscriptTailNorm = (cumulativeTranscriptTailNorm + bodyNorm).takeLast(240)
            }
        }
        val header = section.header
        val rendered = when {
            header != null && body.isNotBlank() -> "$header\n$body"
            // When cleaning emptied the body but the original body was exactly this bracketed
            // marker, the marker is kept under its header.
            header != null && section.body.trim() == "[\u767a\u8a71\u306a\u3057]" -> "$header\n[\u767a\u8a71\u306a\u3057]"
            // A header whose body cleaned to nothing is omitted along with the body.
            header != null -> ""
            body.isBlank() -> ""
            else -> body
        }
        if (rendered.isNotBlank()) parts.add(rendered)
    }
    return parts.joinToString("\n\n").trim()
}

/**
 * Works line by line against the previous kept line. It drops exact repeats, replaces a line with
 * its longer growth, drops lines already at the end of recent output and keeps only the new part
 * of an overlapping line. Finally it collapses A-B-A-B line repeats.
 */
private fun deduplicateSectionBody(body: String): String {
    if (body.isBlank()) return ""
    val lines = body.replace("\r\n", "\n").replace('\r', '\n').lines()
    val out = mutableListOf<String>()
    var repeatCount = 0
    for (rawLine in lines) {
        val line = deduplicateInlineSentences(rawLine.trim())
        if (line.isBlank()) continue
        val lineNorm = normalizedTextAndPositions(line)
        // Lines with no letters or digits are kept verbatim and reset the repeat counter.
        if (lineNorm.text.isEmpty()) {
            out.add(line)
            repeatCount = 0
            continue
        }
        val previous = out.lastOrNull()
        val previousNorm = previous?.let { normalizeTranscriptKey(it) }.orEmpty()
        if (previous == null || previousNorm.isEmpty()) {
            out.add(line)
            continue
        }
        // An exact repeat is dropped at once if its key has 6 or more chars. Shorter repeats, such
        // as a brief interjection, survive the first repeat and are dropped from the second
        // onward.
        if (lineNorm.text == previousNorm) {
            repeatCount++
            if (lineNorm.text.length >= 6 || repeatCount >= 2) continue
        } else {
            repeatCount = 0
        }

        if (previousNorm.length >= 8 && lineNorm.text.startsWith(previousNorm) && lineNorm.text.length > previousNorm.length) {
            out[out.lastIndex] = line
            continue
        }
        if (lineNorm.text.length >= 10 && previousNorm.endsWith(lineNorm.text)) {
            continue
        }
        // The keys of the last three kept lines, capped at 200 chars.
        val tailWindow = out.takeLast(3).joinToString("") { normalizeTranscriptKey(it) }.takeLast(200)
        if (lineNorm.text.length >= 14 && tailWindow.endsWith(lineNorm.text)) {
            continue
        }
        // A suffix-prefix overlap of at least 8 chars within 180-char windows keeps only the new
        // part of the line.
        val lineOverlap = findSuffixPrefixOverlap(
            previousNorm.takeLast(180),
            lineNorm.text.take(180),
            minOverlap = 8
        )
        if (lineOverlap > 0) {
            val suffix = sliceAfterNormalizedCount(line, lineNorm.positions, lineOverlap)
            if (suffix.isNotBlank()) out.add(suffix)
            continue
        }
        out.add(line)
    }
    return collapseConsecutiveTwoItemRepeats(out, minCombinedChars = 12).joinToString("\n").trim()
}

/**
 * Removes repeated sentences within a line, including the "A. B. A. B." stutter where the same
 * two sentences are spoken in a row.
 */
private fun deduplicateInlineSentences(line: String): String {
    // Lines under 16 chars are returned as they are.
    if (line.length < 16) return line
    val sentences = SentenceSegmentRegex.findAll(line)
        .map { it.value.trim() }
        .filter { it.isNotEmpty() }
        .toList()
    if (sentences.size <= 1) return line

    val deduped = mutableListOf<String>()
    var repeatCount = 0
    for (sentence in sentences) {
        val norm = normalizeTranscriptKey(sentence)
        val previous = deduped.lastOrNull()
        val previousNorm = previous?.let { normalizeTranscriptKey(it) }.orEmpty()
        if (previous == null || previousNorm.isEmpty() || norm.isEmpty()) {
            deduped.add(sentence)
            continue
        }
        // Same repeat rule as for lines, with an 8-char threshold.
        if (norm == previousNorm) {
            repeatCount++
            if (norm.length >= 8 || repeatCount >= 2) continue
        } else {
            repeatCount = 0
        }
        if (previousNorm.length >= 8 && norm.startsWith(previousNorm) && norm.length > previousNorm.length) {
            deduped[deduped.lastIndex] = sentence
            continue
        }
        deduped.add(sentence)
    }
    return collapseConsecutiveTwoItemRepeats(deduped, minCombinedChars = 14)
        .fold("") { acc, s -> joinTranscriptPieces(acc, s) }
}

/**
 * Drops items[i] and items[i+1] when their keys equal the last two kept keys and those two keys
 * total at least minCombinedChars. For example, [A, B, A, B, A, B] collapses to [A, B]. Lists
 * shorter than 4 are returned unchanged.
 */
private fun collapseConsecutiveTwoItemRepeats(items: List<String>, minCombinedChars: Int): List<String> {
    if (items.size < 4) return items
    val out = mutableListOf<String>()
    var i = 0
    while (i < items.size) {
        if (
            out.size >= 2 &&
            i + 1 < items.size &&
            normalizeTranscriptKey(out[out.size - 2]) == normalizeTranscriptKey(items[i]) &&
            normalizeTranscriptKey(out[out.size - 1]) == normalizeTranscriptKey(items[i + 1]) &&
            normalizeTranscriptKey(out[out.size - 2]).length +
            normalizeTranscriptKey(out[out.size - 1]).length >= minCombinedChars
        ) {
            i += 2
            continue
        }
        out.add(items[i])
        i++
    }
    return out
}

/**
 * Removes the start of nextText whose key equals the end of the previous tail, searching at most
 * 200 chars on each side.
 */
private fun trimLeadingOverlap(
    previousTailNorm: String,
    nextText: String,
    minOverlap: Int
): String {
    val nextNorm = normalizedTextAndPositions(nextText)
    if (nextNorm.text.isEmpty()) return nextText
    val maxCheck = 200
    val overlap = findSuffixPrefixOverlap(
        previousTailNorm.takeLast(maxCheck),
        nextNorm.text.take(maxCheck),
        minOverlap
    )
    if (overlap <= 0) return nextText
    return sliceAfterNormalizedCount(nextText, nextNorm.positions, overlap)
}

/**
 * Returns the longest length, between minOverlap and the limit, for which the end of leftNorm
 * equals the start of rightNorm, or 0. Longer lengths are tried first. Example: "abcxyz" and
 * "xyzdef" with minOverlap 3 give 3.
 */
internal fun findSuffixPrefixOverlap(
    leftNorm: String,
    rightNorm: String,
    minOverlap: Int,
    maxCheckLimit: Int = 200
): Int {
    val maxCheck = minOf(leftNorm.length, rightNorm.length, maxCheckLimit)
    if (maxCheck < minOverlap) return 0
    for (len in maxCheck downTo minOverlap) {
        if (leftNorm.regionMatches(leftNorm.length - len, rightNorm, 0, len)) {
            return len
        }
    }
    return 0
}

/**
 * Cuts just after the raw index of the count-th normalized char and strips leading blanks and
 * punctuation. Example: "Hi, there" with count 2 cuts at index 2 and returns "there". A count
 * covering every normalized char gives an empty string.
 */
internal fun sliceAfterNormalizedCount(raw: String, positions: IntArray, count: Int): String {
    if (count <= 0) return raw.trim()
    if (count >= positions.size) return ""
    val cutRawIndex = positions[count - 1] + 1
    if (cutRawIndex >= raw.length) return ""
    return raw.substring(cutRawIndex).trimStart(' ', '\t', '　', '。', '、', ',', '.', '!', '！', '?', '？', '\n', '\r')
}

/**
 * Raw text up to and including the count-th normalized char, with count clamped to the available
 * positions.
 */
private fun sliceUpToNormalizedCount(raw: String, positions: IntArray, count: Int): String {
    if (count <= 0 || positions.isEmpty()) return ""
    val endIndexInclusive = (positions[(count.coerceAtMost(positions.size)) - 1] + 1).coerceAtMost(raw.length)
    return raw.substring(0, endIndexInclusive).trim()
}

/**
 * isLetterOrDigit keeps kana and kanji along with ASCII, so only spaces, punctuation and symbols
 * are dropped. positions[i] is the raw index of the i-th kept char and rises strictly. The array
 * is cut to the kept count.
 */
internal fun normalizedTextAndPositions(raw: String): NormalizedMapping {
    val text = StringBuilder(raw.length)
    val positions = IntArray(raw.length)
    var count = 0
    raw.forEachIndexed { index, ch ->
        val normalized = normalizeFullWidthAscii(ch)
        if (normalized.isLetterOrDigit()) {
            text.append(normalized.lowercaseChar())
            positions[count++] = index
        }
    }
    return NormalizedMapping(
        text = text.toString(),
        positions = positions.copyOf(count)
    )
}

/**
 * Produces the same text as normalizedTextAndPositions without the position map; keys from either
 * can be compared directly.
 */
internal fun normalizeTranscriptKey(raw: String): String = buildString(raw.length) {
    for (ch in raw) {
        val normalized = normalizeFullWidthAscii(ch)
        if (normalized.isLetterOrDigit()) {
            append(normalized.lowercaseChar())
        }
    }
}

/**
 * Full-width digits and Latin letters are shifted by their offset to the ASCII equivalents; all
 * other chars pass through unchanged.
 */
private fun normalizeFullWidthAscii(ch: Char): Char = when (ch) {
    in '０'..'９' -> '0' + (ch - '０')
    in 'Ａ'..'Ｚ' -> 'A' + (ch - 'Ａ')
    in 'ａ'..'ｚ' -> 'a' + (ch - 'ａ')
    else -> ch
}
