/*
 * Builds the recorder screen's transcription-mode selector, reasoning-depth selector and live
 * transcript card, and stores their views in controller fields for later updates. Each selector
 * clears and refills its button map, sends clicks through a select function that checks the plan
 * and saves the choice, and then calls its refresh to restyle the buttons.
 * renderLiveTranscriptSnapshot stores the snapshot that the copy button reads and rebuilds the
 * paragraph list, reusing holders whose ids survive. The refresh and render functions return early
 * until the matching build has run, because they check for an empty map or a null card.
 */
package com.example.wakayamaportal.study

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.example.wakayamaportal.ai.AiAccess
import com.example.wakayamaportal.ai.AiThinkingLevel
import com.example.wakayamaportal.ai.AiThinkingSettings
import com.example.wakayamaportal.media_summary_v2.LiveTranscriptParagraph
import com.example.wakayamaportal.media_summary_v2.LiveTranscriptSnapshot
import com.example.wakayamaportal.media_summary_v2.RecordingTranscriptionMode
import com.example.wakayamaportal.media_summary_v2.RecordingTranscriptionPreferences
import com.example.wakayamaportal.media_summary_v2.groupLiveTranscriptParagraphs
import com.example.wakayamaportal.ui.theme.PelbeNixNativeWeight
import com.example.wakayamaportal.ui.theme.applyPelbeNixNativeFont

/** One rendered paragraph of the live transcript card, reused while its id stays on screen. */
internal class LiveTranscriptParagraphHolder(
    val id: String,
    val view: LinearLayout,
    val stamp: TextView,
    val text: TextView,
)

/**
 * Medium-weight 13sp heading in the primary colour.
 */
private fun RecorderScreenController.sectionLabel(text: String): TextView = TextView(activity).apply {
    this.text = text
    textSize = 13f
    applyPelbeNixNativeFont(PelbeNixNativeWeight.MEDIUM)
    bindRecorderColors { setTextColor(it.primary) }
}

/**
 * Small muted text, also used for paragraph time stamps.
 */
private fun RecorderScreenController.hintText(): TextView = TextView(activity).apply {
    textSize = 12f
    bindRecorderColors { setTextColor(it.muted) }
    setPadding(0, dp(4), 0, 0)
}

/** Mode picker for transcription while recording: リアルタイム (premium), 通常（5分）, なし. */
internal fun RecorderScreenController.buildTranscriptionModeSelector(): View = LinearLayout(activity).apply {
    orientation = LinearLayout.VERTICAL
    addView(sectionLabel("録音中の文字起こし"), matchWrap())
    val group = RecorderSegmentedGroup(activity).apply {
        bindRecorderColors("background") { palette ->
            applyStyle(palette.isDesk, palette.border, deskLinePx(), dp(6))
        }
    }
    // Clears the map so a rebuild does not keep buttons from an earlier layout.
    transcriptionModeButtons.clear()
    // One button per enum entry, in declaration order.
    RecordingTranscriptionMode.entries.forEach { mode ->
        val button = Button(activity).apply {
            text = mode.shortLabel
            setOnClickListener { selectTranscriptionMode(mode) }
            applySmallChipStyle()
        }
        transcriptionModeButtons[mode] = button
        group.addView(button)
    }
    addView(group, matchWrap(top = 6))
    transcriptionModeHint = hintText()
    addView(transcriptionModeHint, matchWrap())
    refreshTranscriptionModeUi(false)
}

private fun RecorderScreenController.selectTranscriptionMode(mode: RecordingTranscriptionMode) {
    // Ignored while recording. A premium-only mode is refused with a toast when the plan lacks
    // realtime transcription.
    if (recordingService?.isRecording() == true) return
    if (mode.premiumOnly && !premiumCapability.realtimeTranscription) {
        Toast.makeText(this, "リアルタイム文字起こしはプレミアムプランで利用できます", Toast.LENGTH_SHORT).show()
        return
    }
    selectedTranscriptionMode = mode
    RecordingTranscriptionPreferences.save(applicationContext, mode)
    // The checkbox is checked for every mode except OFF.
    liveTranscriptionCheck.isChecked = mode != RecordingTranscriptionMode.OFF
    refreshTranscriptionModeUi(false)
}

/** Marks the chosen mode; the buttons are locked while recording. */
internal fun RecorderScreenController.refreshTranscriptionModeUi(recording: Boolean) {
    if (transcriptionModeButtons.isEmpty()) return
    val aiUnlocked = AiAccess.isAiUnlocked(this)
    transcriptionModeButtons.forEach { (mode, button) ->
        val allowed = !mode.premiumOnly || premiumCapability.realtimeTranscription
        // Every button is disabled while recording. A premium mode stays clickable when idle but
        // dimmed to 0.48, so a click reaches the toast in selectTranscriptionMode.
        button.isEnabled = !recording
        button.isSelected = mode == selectedTranscriptionMode
        if (button.isSelected) button.applyCompactPrimaryStyle() else button.applySmallChipStyle()
        button.alpha = if (button.isEnabled && allowed) 1f else 0.48f
    }
    // Before AI approval the hint is a fixed message whatever the selected mode is.
    transcriptionModeHint?.text = when {
        !aiUnlocked -> "AI機能の承認後に利用できます。承認前は録音のみ保存します。"
        else -> selectedTranscriptionMode.description
    }
}

/** Reasoning depth used when the recording is summarized. */
internal fun RecorderScreenController.buildThinkingLevelSection(): View = LinearLayout(activity).apply {
    orientation = LinearLayout.VERTICAL
    addView(sectionLabel("推論の深さ"), matchWrap())
    val group = RecorderSegmentedGroup(activity).apply {
        bindRecorderColors("background") { palette ->
            applyStyle(palette.isDesk, palette.border, deskLinePx(), dp(6))
        }
    }
    thinkingLevelButtons.clear()
    AiThinkingLevel.entries.forEach { level ->
        val button = Button(activity).apply {
            text = level.label
            setOnClickListener { selectThinkingLevel(level) }
            applySmallChipStyle()
        }
        thinkingLevelButtons[level] = button
        group.addView(button)
    }
    addView(group, matchWrap(top = 6))
    thinkingLevelHint = hintText()
    addView(thinkingLevelHint, matchWrap(bottom = 8))
    refreshThinkingLevelUi()
}

private fun RecorderScreenController.selectThinkingLevel(level: AiThinkingLevel) {
    // This gate uses premiumCapability.active, not the realtime transcription capability.
    if (level.premiumOnly && !premiumCapability.active) {
        Toast.makeText(this, "「${level.label}」はプレミアムプランで利用できます", Toast.LENGTH_SHORT).show()
        return
    }
    selectedThinkingLevel = level
    AiThinkingSettings.save(applicationContext, level)
    refreshThinkingLevelUi()
}

internal fun RecorderScreenController.refreshThinkingLevelUi() {
    if (thinkingLevelButtons.isEmpty()) return
    // The highlight and hint follow clampForPlan's result, not the stored selection, so the two
    // can differ.
    val effective = selectedThinkingLevel.clampForPlan(premiumCapability.active)
    thinkingLevelButtons.forEach { (level, button) ->
        button.isSelected = level == effective
        if (button.isSelected) button.applyCompactPrimaryStyle() else button.applySmallChipStyle()
        // Premium-only levels stay clickable but are dimmed to 0.48 without an active plan.
        button.alpha = if (!level.premiumOnly || premiumCapability.active) 1f else 0.48f
    }
    thinkingLevelHint?.text = "${effective.label}: ${effective.hint}"
}

/** Card that shows the transcript produced while recording, with a copy action. */
internal fun RecorderScreenController.buildLiveTranscriptCard(): View = recorderSection(title = "ライブ文字起こし").apply {
    liveTranscriptCard = this
    // Hidden until renderLiveTranscriptSnapshot decides it should be shown.
    visibility = View.GONE
    liveTranscriptMeta = hintText()
    addView(liveTranscriptMeta, matchWrap())
    liveTranscriptEmpty = TextView(activity).apply {
        text = "文字起こしが届くとここに表示されます。"
        textSize = 13f
        bindRecorderColors { setTextColor(it.muted) }
        setPadding(0, dp(8), 0, dp(8))
    }
    addView(liveTranscriptEmpty, matchWrap())
    val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    liveTranscriptList = list
    liveTranscriptScroll = NestedTranscriptScrollView(activity).apply { addView(list) }
    addView(liveTranscriptScroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    // The interim text sits below the scrolling list, outside it.
    liveStandaloneInterimText = hintText()
    addView(liveStandaloneInterimText, matchWrap())
    liveTranscriptCopyButton = Button(activity).apply {
        text = "文字起こしをコピー"
        applyTextActionStyle()
        setOnClickListener {
            // Copies the finished paragraphs of the latest snapshot, separated by blank lines. The
            // interim text is not included, and nothing is copied when the result is blank.
            val text = groupLiveTranscriptParagraphs(latestTranscriptSnapshot.lines).joinToString("\n\n") { it.text }
            if (text.isBlank()) return@setOnClickListener
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("ライブ文字起こし", text))
            Toast.makeText(this@buildLiveTranscriptCard, "コピーしました", Toast.LENGTH_SHORT).show()
        }
    }
    addView(liveTranscriptCopyButton, matchWrap(top = 4))
}

/** Shows [snapshot] in the live transcript card, reusing paragraph views by id. */
internal fun RecorderScreenController.renderLiveTranscriptSnapshot(snapshot: LiveTranscriptSnapshot) {
    // Stored before the early returns so the copy button uses the latest snapshot even if the card
    // is not built.
    latestTranscriptSnapshot = snapshot
    val card = liveTranscriptCard ?: return
    val list = liveTranscriptList ?: return
    val paragraphs = groupLiveTranscriptParagraphs(snapshot.lines)
    // E.g. after clearLiveTranscript the mode is OFF and there are no paragraphs, so the card is
    // hidden.
    card.visibility = if (snapshot.mode != RecordingTranscriptionMode.OFF || paragraphs.isNotEmpty()) View.VISIBLE else View.GONE
    liveTranscriptMeta?.text = snapshot.statusMessage
    liveTranscriptMeta?.visibility = if (snapshot.statusMessage.isBlank()) View.GONE else View.VISIBLE
    liveTranscriptEmpty?.visibility = if (paragraphs.isEmpty()) View.VISIBLE else View.GONE
    liveTranscriptCopyButton?.isEnabled = paragraphs.isNotEmpty()
    liveStandaloneInterimText?.text = snapshot.interimText
    liveStandaloneInterimText?.visibility = if (snapshot.interimText.isBlank()) View.GONE else View.VISIBLE
    // Holders whose ids are absent from the new paragraphs are dropped. All views are removed and
    // re-added in the new order.
    val previous = renderedParagraphHolders.associateBy { it.id }
    renderedParagraphHolders.clear()
    list.removeAllViews()
    paragraphs.forEach { paragraph ->
        val holder = previous[paragraph.id] ?: paragraphHolder(paragraph)
        // E.g. a startMs of 600 000 is formatted as 600 seconds.
        holder.stamp.text = formatRecordingDuration(paragraph.startMs / 1000L)
        holder.text.text = paragraph.text
        renderedParagraphHolders += holder
        list.addView(holder.view, matchWrap(top = 6))
    }
}

/**
 * New holder for an unseen paragraph id. The text is selectable, so part of a paragraph can be
 * copied by hand.
 */
private fun RecorderScreenController.paragraphHolder(paragraph: LiveTranscriptParagraph): LiveTranscriptParagraphHolder {
    val stamp = hintText()
    val text = TextView(activity).apply {
        textSize = 14f
        applyPelbeNixNativeFont()
        setTextIsSelectable(true)
        bindRecorderColors { setTextColor(it.primary) }
    }
    val view = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(stamp)
        addView(text)
    }
    return LiveTranscriptParagraphHolder(paragraph.id, view, stamp, text)
}
