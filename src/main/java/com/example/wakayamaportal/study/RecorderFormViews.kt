/*
 * Builds the lecture recorder screen's whole view tree in code, as extension functions on
 * RecorderScreenController. buildContent stacks cards inside a ScrollView: recording controls, the
 * live transcript, course and title settings, in-recording memos, the recording library and a
 * one-time help card. Many of the views it creates are stored in controller fields such as
 * timerText, statusText, startButton and memoInput, so other controller code can update them
 * later. buildContent must therefore run before anything reads those fields. Colors come through
 * bindRecorderColors lambdas that receive the current palette. Collapsible sections all toggle
 * through showRecorderDetails, and help-card dismissals persist in shared preferences.
 */
package com.example.wakayamaportal.study

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import com.example.wakayamaportal.ai.AiAccess
import com.example.wakayamaportal.media_summary_v2.RecordingTranscriptionMode
import com.example.wakayamaportal.ui.theme.applyPelbeNixNativeFont
import com.example.wakayamaportal.ui.theme.PelbeNixNativeWeight

/**
 * Views appear in the order they are added, so the recording card reads timer, status, mic row,
 * progress, note button, transcription checkbox, after-recording actions, start button, cancel
 * button, then mode selector. The pause and stop buttons are never added to the scroll content;
 * they go to buildRecorderLayout at the end.
 */
fun RecorderScreenController.buildContent(): View {
    val content = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        bindRecorderColors("background") { setBackgroundColor(it.background) }
        setPadding(0, dp(8), 0, dp(24))
    }
    // isFillViewport stretches the content to the full scroll height when the cards are shorter
    // than the screen, so the background still fills the viewport.
    val scroll = ScrollView(this).apply {
        isFillViewport = true
        overScrollMode = View.OVER_SCROLL_NEVER
        addView(content)
    }

    val recording = recorderSection()
    content.addView(recording, cardParams())

    timerText = TextView(activity).apply {
        text = "00:00"
        textSize = 44f
        gravity = Gravity.CENTER
        bindRecorderColors { setTextColor(it.primary) }
        applyPelbeNixNativeFont(PelbeNixNativeWeight.MEDIUM)
        includeFontPadding = false
    }
    recording.addView(timerText, matchWrap())
    statusText = TextView(activity).apply {
        text = ""
        textSize = 14f
        gravity = Gravity.CENTER
        bindRecorderColors { setTextColor(it.muted) }
        setPadding(0, dp(6), 0, dp(8))
        accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE
        visibility = android.view.View.GONE
        // Callers only need to set the text: this watcher hides the view when the text is blank
        // and shows it otherwise. It also recolors the text on every change. If the service is
        // recording and paused, the text turns caution; if it is recording and not paused,
        // critical; otherwise muted. For example, setting a message while the service is paused
        // gives caution, and clearing it hides the view.
        addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: android.text.Editable?) {
                visibility = if (s.isNullOrBlank()) android.view.View.GONE else android.view.View.VISIBLE
                val service = recordingService?.takeIf(LectureRecordingService::isRecording)
                if (service != null) {
                    val paused = service.isPaused()
                    bindRecorderColors { setTextColor(if (paused) it.caution else it.critical) }
                } else bindRecorderColors { setTextColor(it.muted) }
            }
        })
    }
    recording.addView(statusText, matchWrap())
    // The mic row starts hidden, and its qualityText and micLevel fields are assigned inside
    // buildMicStatus.
    micStatusRow = buildMicStatus().apply {
        visibility = LinearLayout.GONE
    }
    recording.addView(micStatusRow, matchWrap(8))

    progress = ProgressBar(this).apply {
        visibility = android.view.View.GONE
        bindRecorderColors { setIndeterminateTintList(ColorStateList.valueOf(it.info)) }
    }
    recording.addView(progress, matchWrap(8))
    openCompletedNoteButton = Button(activity).apply {
        text = "学習ノートを開く"
        visibility = android.view.View.GONE
        setOnClickListener { openCompletedSummaryNote() }
        applyButtonStyle(primary = true, actionColor = { it.positive }, actionTextColor = { it.onSemantic })
    }
    recording.addView(openCompletedNoteButton, matchWrap(8))
    // The checkbox starts checked whenever the selected transcription mode is anything other than
    // OFF. It stays hidden until other controller code shows it.
    liveTranscriptionCheck = android.widget.CheckBox(this).apply {
        text = "録音中に文字起こし\nAIへ送信（5分ごと）"
        bindRecorderColors("check") { setButtonTintList(ColorStateList.valueOf(it.info)) }
        visibility = android.view.View.GONE
        isChecked = selectedTranscriptionMode != RecordingTranscriptionMode.OFF
    }
    recording.addView(liveTranscriptionCheck, matchWrap())
    startButton = Button(activity).apply {
        text = "録音を開始"
        setOnClickListener { ensureAudioPermissionThenStart() }
        applyRecordStartStyle(prominent = true)
    }
    // The pause and stop buttons are built here but placed by buildRecorderLayout, not by the
    // recording card.
    pauseButton = Button(activity).apply {
        text = "一時停止"
        setOnClickListener { togglePauseRecording() }
        applyButtonStyle(primary = false)
        val pauseSymbol = symbol(RecorderSymbol.PAUSE)
        compoundDrawablePadding = dp(8)
        setCompoundDrawablesRelative(pauseSymbol, null, null, null)
    }
    stopButton = Button(activity).apply {
        text = "録音を停止"
        setOnClickListener { stopRecording() }
        applyButtonStyle(primary = true, actionColor = { it.critical }, actionTextColor = { it.onSemantic })
        compoundDrawablePadding = dp(8)
        // The stop symbol is bound under its own "symbols" key and drawn in the palette's
        // onSemantic color, so it matches the button's text color.
        bindRecorderColors("symbols") {
            setCompoundDrawablesRelative(
                symbol(RecorderSymbol.STOP, it.onSemantic),
                null,
                null,
                null
            )
        }
    }
    // This container holds the thinking-level selector, the summarize button and the delete
    // button. It is added before startButton, so these actions sit above the start button.
    afterRecordingActions = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
    }
    recording.addView(afterRecordingActions, matchWrap(8))
    val thinkingLevelSection = buildThinkingLevelSection()
    afterRecordingActions.addView(thinkingLevelSection, matchWrap())

    summarizeButton = Button(activity).apply {
        // The label is chosen once, from the AI unlock state at build time.
        text = if (AiAccess.isAiUnlocked(activity)) {
            "要約する"
        } else {
            "承認後に要約"
        }
        setOnClickListener { enqueueSummary() }
        applyButtonStyle(primary = true, actionColor = { it.info }, actionTextColor = { it.onSemantic })
    }
    afterRecordingActions.addView(summarizeButton, matchWrap())
    deleteButton = Button(activity).apply {
        text = "この音声を削除"
        setOnClickListener { deleteRecording() }
        applyTextActionStyle(danger = true)
    }
    afterRecordingActions.addView(deleteButton, matchWrap(4))
    recording.addView(startButton, matchWrap(8))
    // The hint is created here but attached to the library card further down.
    aiAccessHint = TextView(activity).apply {
        text = "要約を使うには、「その他」→「アカウント・バックアップ」でログインし、「AI機能・承認」で承認状態を確認してください。"
        textSize = 12f
        bindRecorderColors { setTextColor(it.muted) }
        visibility = android.view.View.GONE
    }
    cancelSummaryButton = Button(activity).apply {
        text = "要約を停止"
        setOnClickListener { confirmCancelSummary() }
        applyButtonStyle(primary = false)
    }
    recording.addView(cancelSummaryButton, matchWrap(8))
    recording.addView(buildTranscriptionModeSelector(), matchWrap(6))

    content.addView(buildLiveTranscriptCard(), cardParams(top = 4, bottom = 4))

    val settingsSection = recorderSection()
    val settingsDetails = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        visibility = android.view.View.GONE
    }
    // The heading is declared lateinit so its own click lambda can pass it to updateCourseHeading
    // after toggling the details.
    lateinit var settingsHeading: Button
    settingsHeading = Button(activity).apply {
        applyNavigationRowStyle(RecorderSymbol.EXPAND)
        setOnClickListener {
            showRecorderDetails(settingsDetails, settingsDetails.visibility != android.view.View.VISIBLE)
            updateCourseHeading(settingsDetails, settingsHeading)
        }
    }
    settingsSection.addView(settingsHeading, matchWrap())
    courseInput = EditText(this).apply {
        hint = "科目名（任意）"
        isSingleLine = true
        applyInputStyle()
        // The course field opens the picker instead of the keyboard.
        isFocusable = false
        isCursorVisible = false
        // Because isFocusable is false, the field is also not focusable in touch mode, so a tap
        // opens the picker. If other code enables touch-mode focus, the field becomes a typed
        // input and the picker is skipped.
        setOnClickListener {
            if (!isFocusableInTouchMode) {
                showCoursePicker()
            }
        }
    }
    val courseSuggestButton = Button(activity).apply {
        text = "履修科目から選ぶ"
        applyTextActionStyle()
        setOnClickListener { showCoursePicker() }
    }
    titleInput = EditText(this).apply {
        hint = "授業回タイトル（任意）"
        isSingleLine = true
        applyInputStyle()
    }
    // Both watchers refresh the heading, so the collapsed row always shows the current course and
    // title.
    courseInput.addTextChangedListener(object : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: android.text.Editable?) {
            updateCourseHeading(settingsDetails, settingsHeading)
        }
    })
    titleInput.addTextChangedListener(object : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: android.text.Editable?) {
            updateCourseHeading(settingsDetails, settingsHeading)
        }
    })
    settingsDetails.addView(courseInput, matchWrap(4))
    settingsDetails.addView(courseSuggestButton, matchWrap(2))
    settingsDetails.addView(titleInput, matchWrap(8))
    settingsDetails.addView(buildCourseSuggestionCard(), matchWrap(8))
    settingsSection.addView(settingsDetails, matchWrap())
    // This first call sets the placeholder label and the EXPAND symbol before the user ever
    // toggles the section.
    updateCourseHeading(settingsDetails, settingsHeading)
    content.addView(settingsSection, cardParams(top = 4, bottom = 4))

    content.addView(buildAssistCard(), cardParams(top = 4, bottom = 4))

    val libraryCard = recorderSection(title = "録音ライブラリ")
    savedRecordingsButton = Button(activity).apply {
        text = "保存済み録音から要約"
        applyNavigationRowStyle()
        setOnClickListener { showSavedRecordingsDialog() }
    }
    libraryCard.addView(savedRecordingsButton, matchWrap(4))
    libraryCard.addView(aiAccessHint, matchWrap(4))
    libraryCard.addView(recorderDivider(), matchWrap())
    val recoveryButton = Button(activity).apply {
        text = "文字起こしの復旧"
        applyNavigationRowStyle()
        setOnClickListener { showTranscriptionRecovery() }
    }
    libraryCard.addView(recoveryButton, matchWrap())
    libraryCard.addView(recorderDivider(), matchWrap())
    val segmentsButton = Button(activity).apply {
        text = "文字起こしを区間ごとに確認"
        applyNavigationRowStyle()
        setOnClickListener {
            activity.startActivity(
                Intent(activity, TranscriptionSegmentsActivity::class.java)
            )
        }
    }
    libraryCard.addView(segmentsButton, matchWrap())
    libraryCard.addView(recorderDivider(), matchWrap())
    val retentionButton = Button(activity).apply {
        text = "音声の保存期間を設定"
        applyNavigationRowStyle()
        setOnClickListener { showRecordingRetentionDialog() }
    }
    libraryCard.addView(retentionButton, matchWrap())
    retentionText = TextView(activity).apply {
        textSize = 12f
        bindRecorderColors { setTextColor(it.muted) }
        setPadding(dp(8), 0, dp(8), dp(4))
    }
    libraryCard.addView(retentionText, matchWrap())
    // This must follow the creation of retentionText, since it fills that view.
    renderRecordingRetention()
    content.addView(libraryCard, cardParams(top = 4, bottom = 4))

    val help = buildDismissibleHelpCard(
        key = "lecture_recorder",
        title = "録音ノートの使い方",
        body = "「録音を開始」で音声を保存します。科目と授業回は省略できます。停止後に推論の深さを選んで「要約する」で学習ノートを作成できます。録音中の文字起こしは「リアルタイム（プレミアム）」「通常（5分）」「なし」から選べます。"
    )
    // help is null once the user has dismissed this key, so no card is added.
    if (help != null) content.addView(help, cardParams(4, 0))

    recorderScroll = scroll
    return buildRecorderLayout(
        scroll = scroll,
        pause = pauseButton,
        stop = stopButton
    )
}

/**
 * Builds the heading label by joining the non-blank course and title with " · ". For example,
 * course "線形代数" with an empty title gives just "線形代数", and both blank fall back to the
 * placeholder. The trailing symbol and contentDescription follow the details' current visibility,
 * so callers must change visibility before calling this.
 */
private fun RecorderScreenController.updateCourseHeading(
    settingsDetails: LinearLayout,
    settingsHeading: Button
) {
    val course = listOf(
        courseInput.text.toString(),
        titleInput.text.toString()
    ).filter { it.isNotBlank() }.joinToString(" · ")
    val label = course.ifBlank { "科目・授業回を設定（任意）" }
    val expanded = settingsDetails.visibility == android.view.View.VISIBLE
    settingsHeading.text = label
    settingsHeading.bindRecorderColors("symbols") {
        settingsHeading.setCompoundDrawablesRelative(
            null,
            null,
            symbol(
                if (expanded) RecorderSymbol.COLLAPSE else RecorderSymbol.EXPAND,
                it.muted
            ),
            null
        )
    }
    settingsHeading.contentDescription =
        label + "、" + (if (expanded) "編集欄を閉じる" else "編集欄を開く")
}

/**
 * Creates a padded vertical card. With a desk palette it is square with a deskLinePx border;
 * otherwise it has a 14dp radius and no stroke. When a title is given, it is added as the card's
 * first child.
 */
fun RecorderScreenController.recorderSection(title: String? = null): LinearLayout {
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(12))
        bindRecorderColors("background") {
            background = if (it.isDesk) {
                rounded(
                    color = it.surface,
                    radiusDp = 0,
                    strokeColor = it.border,
                    strokePx = deskLinePx()
                )
            } else {
                rounded(color = it.surface, radiusDp = 14, strokeColor = 0)
            }
        }
        if (title != null) {
            addView(TextView(activity).apply {
                text = title
                textSize = 17f
                applyPelbeNixNativeFont(PelbeNixNativeWeight.SEMIBOLD)
                bindRecorderColors { setTextColor(it.primary) }
            }, matchWrap(bottom = 4))
        }
    }
}

/**
 * A 1dp-minimum line in the border color, kept out of accessibility so screen readers skip it.
 */
fun RecorderScreenController.recorderDivider(): android.view.View {
    return android.view.View(activity).apply {
        minimumHeight = dp(1)
        bindRecorderColors("background") { setBackgroundColor(it.border) }
        importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
}

/**
 * Switches visibility at once and only fades in on show. Any running fade is cancelled and alpha
 * reset to 1 first, so quickly collapsing and reopening never leaves the view partly transparent.
 * The fade is skipped while recordingUiActive is true or system animations are off. Before API 26
 * the animator duration scale is read directly; its default of 1 counts as enabled, and 0 disables
 * the fade.
 */
private fun RecorderScreenController.showRecorderDetails(view: android.view.View, visible: Boolean) {
    view.animate().cancel()
    view.alpha = 1f
    view.visibility = if (visible) {
        android.view.View.VISIBLE
    } else {
        android.view.View.GONE
    }
    val animatorsEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ValueAnimator.areAnimatorsEnabled()
    } else {
        Settings.Global.getFloat(
            contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        ) > 0f
    }
    if (visible && !recordingUiActive && animatorsEnabled) {
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(160).start()
    }
}

/**
 * Splits the row into two equal-weight halves: the quality text, and a 28dp-tall level meter that
 * starts at level 0.
 */
private fun RecorderScreenController.buildMicStatus(): View = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    qualityText = TextView(activity).apply {
        text = "マイク待機"
        textSize = 12f
        bindRecorderColors { setTextColor(it.muted) }
    }
    addView(qualityText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    micLevel = RecorderMicLevelView(this@buildMicStatus, this@buildMicStatus.theme).apply {
        setLevel(0)
        bindRecorderColors { applyTheme(it) }
    }
    addView(micLevel, LinearLayout.LayoutParams(0, dp(28), 1f))
}

/**
 * The header is added before the empty check, so with no suggestions the whole card, header
 * included, is GONE. return@apply only leaves the builder lambda; the hidden card is still
 * returned and added. At most two suggestions become chips, the first with no top margin and the
 * next with 6.
 */
fun RecorderScreenController.buildCourseSuggestionCard(): View = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(0, dp(8), 0, 0)
    addView(TextView(activity).apply {
        text = "今日の授業候補"
        textSize = 13f
        bindRecorderColors { setTextColor(it.primary) }
        applyPelbeNixNativeFont(PelbeNixNativeWeight.MEDIUM)
        includeFontPadding = false
    }, matchWrap())
    val suggestions = todayCourseSuggestions()
    if (suggestions.isEmpty()) {
        visibility = android.view.View.GONE
        return@apply
    }
    addView(TextView(activity).apply {
        text = "タップすると科目名に入力されます"
        textSize = 12f
        bindRecorderColors { setTextColor(it.muted) }
        setPadding(0, dp(5), 0, dp(2))
    }, matchWrap())
    val chips = LinearLayout(this@buildCourseSuggestionCard).apply {
        orientation = LinearLayout.VERTICAL
    }
    addView(chips, matchWrap(top = 8))
    suggestions.take(2).forEachIndexed { index, entry ->
        chips.addView(Button(activity).apply {
            text = entry.displayLabel()
            setOnClickListener { applyCourseSuggestion(entry) }
            applySmallChipStyle()
        }, matchWrap(top = if (index == 0) 0 else 6))
    }
}

/**
 * Returns null when this key is already true in the "wakayama_help_hints" preferences. The card@
 * label lets the dismiss button's lambda refer to the card itself rather than the button.
 * Dismissal saves the flag and removes the card from its parent, but only when that parent is a
 * LinearLayout.
 */
fun RecorderScreenController.buildDismissibleHelpCard(
    key: String,
    title: String,
    body: String
): View? {
    val prefs = getSharedPreferences("wakayama_help_hints", Context.MODE_PRIVATE)
    if (prefs.getBoolean(key, false)) return null
    return LinearLayout(this).apply card@{
        orientation = LinearLayout.VERTICAL
        setPadding(dp(10), 0, dp(10), 0)
        bindRecorderColors("background") { background = rounded(it.inputSurface, radiusDp = 14, strokeColor = 0) }
        lateinit var details: LinearLayout
        details = LinearLayout(this@buildDismissibleHelpCard).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), 0, dp(4), dp(8))
            visibility = android.view.View.GONE
        }
        lateinit var expandButton: Button
        expandButton = Button(activity).apply {
            text = title
            applyNavigationRowStyle(RecorderSymbol.EXPAND)
            setOnClickListener {
                // willShow is read before toggling, so the symbol and contentDescription describe
                // the state just entered. For example, a collapsed card gets COLLAPSE and the
                // "を閉じる" suffix.
                val willShow = details.visibility != android.view.View.VISIBLE
                showRecorderDetails(details, willShow)
                bindRecorderColors("symbols") {
                    setCompoundDrawablesRelative(
                        null,
                        null,
                        symbol(
                            if (willShow) RecorderSymbol.COLLAPSE else RecorderSymbol.EXPAND,
                            it.muted
                        ),
                        null
                    )
                }
                contentDescription = title + (if (willShow) "を閉じる" else "を開く")
            }
        }
        addView(expandButton, matchWrap())
        details.addView(TextView(activity).apply {
            text = body
            textSize = 13f
            bindRecorderColors { setTextColor(it.muted) }
            setPadding(0, dp(4), 0, dp(2))
        }, matchWrap())
        details.addView(Button(activity).apply {
            text = "わかった"
            applyTextActionStyle()
            setOnClickListener {
                prefs.edit().putBoolean(key, true).apply()
                (this@card.parent as? LinearLayout)?.removeView(this@card)
            }
        }, matchWrap(8))
        addView(details, matchWrap())
    }
}

/**
 * Builds the memo card: a disclosure row, then hidden details holding the input, tag chips, an add
 * button and memoList. memoTagButtons is cleared before refilling, so rebuilding the card leaves
 * only the three new buttons, keyed by their tag text.
 */
fun RecorderScreenController.buildAssistCard(): View = recorderSection().apply {
    memoDetails = LinearLayout(this@buildAssistCard).apply {
        orientation = LinearLayout.VERTICAL
        visibility = android.view.View.GONE
    }
    memoDisclosure = Button(activity).apply {
        text = "録音中メモ"
        contentDescription = "録音中メモ、入力欄を開く"
        applyNavigationRowStyle(RecorderSymbol.EXPAND)
        setOnClickListener {
            // The new state is also saved in memoExpanded, so other controller code can tell
            // whether the memo area is open.
            val expanded = memoDetails.visibility != android.view.View.VISIBLE
            memoExpanded = expanded
            showRecorderDetails(memoDetails, expanded)
        }
    }
    addView(memoDisclosure, matchWrap())
    addView(memoDetails, matchWrap())

    memoInput = EditText(this@buildAssistCard).apply {
        hint = "聞き逃したこと・テストっぽい所"
        isSingleLine = false
        minLines = 1
        maxLines = 3
        applyInputStyle()
    }
    memoDetails.addView(memoInput, matchWrap(top = 4))

    val tagRow = LinearLayout(this@buildAssistCard).apply {
        orientation = LinearLayout.HORIZONTAL
    }
    memoDetails.addView(tagRow, matchWrap(top = 8))
    memoTagButtons.clear()
    listOf(
        "重要",
        "分からない",
        "あとで確認"
    ).forEachIndexed { index, tag ->
        val tagButton = Button(activity).apply {
            text = tag
            setOnClickListener { toggleRecordingTag(tag) }
            applySmallChipStyle()
        }
        memoTagButtons[tag] = tagButton
        // Each tag button gets weight 1f, so the three share the row equally, with 6 of spacing
        // before every button except the first.
        tagRow.addView(tagButton, rowButtonParams(1f, if (index == 0) 0 else 6))
    }

    // The add button starts disabled at 0.48 alpha, and the watcher below keeps its enabled state
    // and alpha in step with the input.
    memoAddButton = Button(activity).apply {
        text = "メモ追加"
        applyTextActionStyle()
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        isEnabled = false
        alpha = 0.48f
        // The memo is trimmed before it is added. Clearing the input afterwards triggers the
        // watcher, which disables the button again.
        setOnClickListener {
            val text = memoInput.text.toString().trim()
            if (text.isNotBlank()) {
                addRecordingMemo(text)
                memoInput.setText("")
            }
        }
    }
    memoInput.addTextChangedListener(object : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: android.text.Editable?) {
            memoAddButton.isEnabled = !s.isNullOrBlank()
            memoAddButton.alpha = if (memoAddButton.isEnabled) 1f else 0.48f
        }
    })
    memoDetails.addView(memoAddButton, matchWrap(top = 4))
    memoList = LinearLayout(this@buildAssistCard).apply {
        orientation = LinearLayout.VERTICAL
    }
    memoDetails.addView(memoList, matchWrap(top = 8))
}
