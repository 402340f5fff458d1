/*
 * Builds a bottom-anchored dialog for summarizing a course video, in code and without layout XML,
 * from a state snapshot plus a callbacks object. show reads the state to decide which sections
 * appear: a help card shown until dismissed, an optional message, then at most one of a progress
 * card, failure note or completed-note link, then candidate status and a column of actions. label,
 * sheetButton and dp supply the styled text views and pixel sizes that every section is built
 * from. Each action button that calls back dismisses the dialog first; reasoning-depth chips save
 * their choice through AiThinkingSettings and restyle in place.
 */
package com.example.wakayamaportal

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.example.wakayamaportal.ai.AiThinkingLevel
import com.example.wakayamaportal.ai.AiThinkingSettings
import com.example.wakayamaportal.hub.PremiumCapabilityCache
import com.example.wakayamaportal.ui.theme.bindPelbeNixNativeTypography
import kotlin.math.max
import kotlin.math.round

/**
 * Keeps only the activity; every show call builds a new Dialog and view tree, so no view state
 * carries over between calls.
 */
class MoodleMediaSummarySheet(
    private val activity: Activity
) {
    fun show(
        state: MoodleMediaSummarySheetState,
        callbacks: MoodleMediaSummarySheetCallbacks
    ) {
        // Created before any buttons so their click lambdas can capture it and dismiss the sheet.
        val dialog = Dialog(activity)
        val theme = state.theme
        // About 1.5dp rounded to whole pixels, never below 1px; e.g. density 2.625 gives 3.9375,
        // which rounds to 4px.
        val hairline = max(1, round(1.5f * activity.resources.displayMetrics.density).toInt())
        // Desk themes get the thicker rounded hairline; other themes use dp(1), which truncates,
        // e.g. 1px at density 1.5.
        val stroke = if (theme.isDesk) hairline else dp(1)
        val root = ScrollView(activity).apply {
            isFillViewport = true
            background = GradientDrawable().apply {
                setColor(Color.parseColor(theme.surface))
                val radius = if (theme.isDesk) 0f else dp(28).toFloat()
                // Radii come in x/y pairs ordered top-left, top-right, bottom-right, bottom-left,
                // so only the top corners round, matching a sheet pinned to the bottom edge.
                cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
                if (theme.isDesk) setStroke(hairline, Color.parseColor(theme.border))
            }
        }
        val sheet = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(20), dp(22), dp(18))
        }
        root.addView(sheet)
        // These must equal the dp values on the padding set just above, because the insets
        // listener rebuilds the padding from them and would otherwise shift the layout on first
        // inset dispatch.
        val baseStart = 22
        val baseTop = 20
        val baseEnd = 22
        val baseBottom = 18
        // Adds the navigation-bar height to the bottom padding so the last buttons clear the bar;
        // insets are returned unconsumed, and the dispatch is requested in the show listener
        // below.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val navigationBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            sheet.setPadding(dp(baseStart), dp(baseTop), dp(baseEnd), dp(baseBottom) + navigationBottom)
            insets
        }
        sheet.addView(label(activity, "動画を要約", 19, theme.foreground, true))
        sheet.addView(
            label(
                activity = activity,
                text = "動画を再生した状態で押すと、音声準備から要約まで進みます。処理中はバックグラウンドで続くので、別画面に移動しても大丈夫です。",
                size = 12,
                color = theme.muted,
                bold = false
            )
        )

        // Null once the user has dismissed the help card, in which case nothing is added.
        summaryHelpCard(theme, stroke)?.let { hint ->
            sheet.addView(
                hint,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, dp(10), 0, dp(2))
                }
            )
        }

        if (state.message != null) {
            sheet.addView(
                label(activity, state.message, 12, theme.foreground, false).apply {
                    setPadding(0, dp(10), 0, dp(2))
                }
            )
        }

        // The branches are exclusive and ordered: an active job hides any failure or completion
        // notice, and a failure hides the completed-note link.
        if (state.activeJobStatusText != null) {
            val progressCard = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(13), dp(12), dp(13), dp(12))
                background = GradientDrawable().apply {
                    setColor(Color.parseColor(theme.softSurface))
                    cornerRadius = if (theme.isDesk) 0f else dp(16).toFloat()
                    setStroke(stroke, Color.parseColor(theme.border))
                }
            }
            progressCard.addView(label(activity, "動画要約を処理中", 15, theme.foreground, true))
            progressCard.addView(
                label(
                    activity = activity,
                    text = "${state.activeJobStatusText}です。完了したら学習ノートに保存され、通知で知らせます。",
                    size = 12,
                    color = theme.muted,
                    bold = false
                )
            )
            val progressBar = ProgressBar(
                activity,
                null,
                android.R.attr.progressBarStyleHorizontal
            ).apply {
                max = 100
                // Progress is read on a 0..100 scale; when the indeterminate flag is set the bar
                // animates and this value is not shown.
                progress = state.activeJobProgress
                isIndeterminate = state.activeJobIndeterminate
                // Tints the horizontal bar's drawable with the theme accent instead of the
                // platform default color.
                DrawableCompat.setTint(progressDrawable, Color.parseColor(theme.accent))
                setPadding(0, dp(8), 0, 0)
            }
            progressCard.addView(
                progressBar,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(10)
                ).apply {
                    setMargins(0, dp(8), 0, 0)
                }
            )
            progressCard.addView(
                label(
                    activity = activity,
                    text = "このまま閉じても処理は続きます。同じ動画の要約ボタンは完了まで押せません。",
                    size = 12,
                    color = theme.muted,
                    bold = false
                ).apply {
                    setPadding(0, dp(8), 0, 0)
                }
            )
            sheet.addView(
                progressCard,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, dp(12), 0, dp(2))
                }
            )
        } else if (state.latestFailedError != null) {
            sheet.addView(
                label(activity, "前回の動画要約は失敗しました: ${state.latestFailedError}", 12, theme.critical, false).apply {
                    setPadding(0, dp(10), 0, dp(2))
                }
            )
        } else if (state.hasCompletedJob) {
            sheet.addView(
                label(activity, "前回の動画要約は学習ノートに保存済みです。", 12, theme.foreground, false).apply {
                    setPadding(0, dp(10), 0, dp(2))
                }
            )
            sheet.addView(
                sheetButton(theme, stroke, "学習ノートを開く", false) {
                    dialog.dismiss()
                    callbacks.onOpenCompletedNote()
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, dp(8), 0, dp(2))
                }
            )
        }

        // Long titles are capped at two lines and end with an ellipsis.
        state.titleCandidateText?.let { title ->
            sheet.addView(
                label(activity, title, 13, theme.foreground, true).apply {
                    setPadding(0, dp(12), 0, 0)
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                }
            )
        }
        if (state.candidateCount > 0) {
            // HLS candidates read as audio detected, any other non-null type as still checking,
            // and null as waiting; e.g. 3 candidates with a null type yields the waiting text
            // followed by the count 3.
            val status = when {
                state.processingCandidateType == MoodleVideoCandidateType.HLS -> {
                    "状態: 音声候補を検出済み"
                }
                state.processingCandidateType != null -> {
                    "状態: 動画候補を確認中"
                }
                else -> {
                    "状態: 検出待ち"
                }
            }
            sheet.addView(
                label(activity, "$status / 候補 ${state.candidateCount}件", 12, theme.muted, false).apply {
                    setPadding(0, dp(8), 0, 0)
                }
            )
        } else {
            sheet.addView(
                label(activity, "状態: 動画を再生してから保存してください。", 12, theme.muted, false).apply {
                    setPadding(0, dp(14), 0, dp(2))
                }
            )
        }

        val actions = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(16), 0, 0)
        }
        // Depth chips and the start button appear only when no job is active; otherwise a disabled
        // placeholder takes their place.
        if (state.activeJobStatusText == null) {
            // The premium snapshot is read once, so lock state and hint text stay fixed while this
            // sheet is open.
            val snapshot = PremiumCapabilityCache.current()
            val premiumActive = snapshot.active
            // Mutable and captured by the chip listeners and renderChips, so a tap changes what
            // the next render highlights.
            var selectedLevel = AiThinkingSettings.load(activity, premiumActive)
            val chipRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, dp(6), 0, dp(4))
            }
            val hint = label(activity, "", 11, theme.muted, false)
            // Insertion-ordered map, so renderChips walks the chips in the same order they were
            // added to the row.
            val chips = linkedMapOf<AiThinkingLevel, TextView>()
            // Highlights the chip matching clampForPlan's result rather than the raw stored level,
            // and updates lock styling and the hint text on each call.
            fun renderChips() {
                val effective = selectedLevel.clampForPlan(premiumActive)
                chips.forEach { (level, button) ->
                    val locked = level.premiumOnly && !premiumActive
                    val chipSelected = effective == level
                    button.isEnabled = !locked
                    button.alpha = if (locked) 0.55f else 1f
                    button.setTextColor(
                        Color.parseColor(
                            when {
                                chipSelected -> theme.onActionSurface
                                locked -> theme.muted
                                else -> theme.foreground
                            }
                        )
                    )
                    button.background = GradientDrawable().apply {
                        setColor(Color.parseColor(if (chipSelected) theme.actionSurface else theme.surface))
                        cornerRadius = dp(if (theme.isDesk) 6 else 10).toFloat()
                        setStroke(
                            stroke,
                            Color.parseColor(if (chipSelected) theme.actionSurface else theme.border)
                        )
                    }
                }
                // Non-premium users get an extra note appended after the model label and level
                // hint.
                hint.text = if (premiumActive) {
                    "${snapshot.modelLabel} · ${effective.hint}"
                } else {
                    "${snapshot.modelLabel} · ${effective.hint}（最高はプレミアム）"
                }
            }
            // Each chip gets width 0 and weight 1, so all levels share the row equally, with a 6dp
            // gap before every chip after the first.
            AiThinkingLevel.entries.forEachIndexed { index, level ->
                val chip = TextView(activity).apply {
                    text = level.label
                    textSize = 13f
                    setTypeface(typeface, Typeface.BOLD)
                    gravity = Gravity.CENTER
                    minHeight = dp(48)
                    minimumHeight = dp(48)
                    setPadding(dp(8), dp(8), dp(8), dp(8))
                    setOnClickListener {
                        // Rejects locked levels here as well, so a locked chip never becomes the
                        // selection or gets saved.
                        if (level.premiumOnly && !premiumActive) return@setOnClickListener
                        selectedLevel = level
                        // Saved before re-rendering so the next sheet loads this level.
                        AiThinkingSettings.save(activity, level)
                        renderChips()
                    }
                }
                chips[level] = chip
                chipRow.addView(
                    chip,
                    LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f
                    ).apply {
                        if (index > 0) setMargins(dp(6), 0, 0, 0)
                    }
                )
            }
            // Runs only after the loop has filled the chips map; an earlier call would have
            // nothing to style.
            renderChips()
            actions.addView(label(activity, "推論の深さ", 13, theme.foreground, true))
            actions.addView(
                chipRow,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
            actions.addView(
                hint,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, 0, dp(10))
                }
            )
            actions.addView(
                sheetButton(theme, stroke, "音声を準備して要約する", true) {
                    dialog.dismiss()
                    callbacks.onStartSummary()
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
        } else {
            actions.addView(
                sheetButton(theme, stroke, "処理中です", false) {}.apply {
                    isEnabled = false
                    alpha = 0.55f
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }
        // Re-detect and close appear in both branches, so they stay available while a job is
        // running.
        actions.addView(
            sheetButton(theme, stroke, "再検出", false) {
                dialog.dismiss()
                callbacks.onRedetect()
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, dp(8), 0, 0)
            }
        )
        actions.addView(
            sheetButton(theme, stroke, "閉じる", false) {
                dialog.dismiss()
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, dp(8), 0, 0)
            }
        )
        sheet.addView(actions)

        dialog.setContentView(root)
        // Called after setContentView so the typography binding covers the full view tree built
        // above.
        bindPelbeNixNativeTypography(root)
        // Window sizing waits for the show listener; the transparent background lets the rounded
        // top corners show, and requestApplyInsets fires the listener that adds the nav-bar
        // padding.
        dialog.setOnShowListener {
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
                setGravity(Gravity.BOTTOM)
            }
            ViewCompat.requestApplyInsets(root)
        }
        dialog.show()
        // Runs after show so the window exists; the nav bar takes the surface color only in dark
        // themes, and bar icons switch to dark whenever the theme is not dark.
        dialog.window?.apply {
            if (theme.isDark) {
                navigationBarColor = Color.parseColor(theme.surface)
            }
            val controller = WindowCompat.getInsetsController(this, decorView)
            controller.isAppearanceLightStatusBars = !theme.isDark
            controller.isAppearanceLightNavigationBars = !theme.isDark
        }
    }

    /**
     * The activity parameter shadows the class field; the text size is in sp and the color must be
     * a string Color.parseColor accepts.
     */
    private fun label(
        activity: Activity,
        text: String,
        size: Int,
        color: String,
        bold: Boolean = false
    ): TextView {
        return TextView(activity).apply {
            this.text = text
            textSize = size.toFloat()
            setTextColor(Color.parseColor(color))
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(2), 0, dp(2))
        }
    }

    /**
     * Primary buttons fill with the action surface and use its text color; others use the plain
     * surface with a border. Height is at least 48dp, and the corners are smaller on desk themes.
     */
    private fun sheetButton(
        theme: MoodleMediaSummarySheetTheme,
        stroke: Int,
        text: String,
        isPrimary: Boolean,
        onClick: () -> Unit
    ): TextView {
        return TextView(activity).apply {
            this.text = text
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor(if (isPrimary) theme.onActionSurface else theme.foreground))
            gravity = Gravity.CENTER
            minHeight = dp(48)
            minimumHeight = dp(48)
            setPadding(dp(14), dp(11), dp(14), dp(11))
            background = GradientDrawable().apply {
                setColor(Color.parseColor(if (isPrimary) theme.actionSurface else theme.surface))
                cornerRadius = dp(if (theme.isDesk) 8 else 14).toFloat()
                setStroke(
                    stroke,
                    Color.parseColor(if (isPrimary) theme.actionSurface else theme.border)
                )
            }
            setOnClickListener { onClick() }
        }
    }

    /**
     * Returns null once the flag has been stored, so the card shows until the user confirms it
     * once.
     */
    private fun summaryHelpCard(theme: MoodleMediaSummarySheetTheme, stroke: Int): View? {
        val prefs = activity.getSharedPreferences("wakayama_help_hints", android.content.Context.MODE_PRIVATE)
        if (prefs.getBoolean("moodle_video_summary", false)) return null
        val card = LinearLayout(activity)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(dp(13), dp(12), dp(13), dp(10))
        card.background = GradientDrawable().apply {
            setColor(Color.parseColor(theme.softSurface))
            cornerRadius = if (theme.isDesk) 0f else dp(16).toFloat()
            setStroke(stroke, Color.parseColor(theme.border))
        }
        card.addView(label(activity, "動画要約の流れ", 15, theme.foreground, true))
        card.addView(
            label(
                activity = activity,
                text = "動画を開いて再生準備ができた状態で使います。音声保存後はバックグラウンドで文字起こしと要約を行い、完了や通信待ちは通知で知らせます。",
                size = 12,
                color = theme.muted,
                bold = false
            )
        )
        card.addView(sheetButton(theme, stroke, "わかった", false) {
            // apply writes the flag asynchronously; the card is removed right away rather than
            // waiting for the next show.
            prefs.edit().putBoolean("moodle_video_summary", true).apply()
            val parent = card.parent
            // Removes the card from whatever LinearLayout holds it, so the sheet shrinks without
            // being rebuilt.
            if (parent is LinearLayout) parent.removeView(card)
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(0, dp(8), 0, 0)
        })
        return card
    }

    private fun dp(value: Int): Int {
        // Truncates toward zero rather than rounding; e.g. dp(22) at density 2.625 is 57.75,
        // giving 57px.
        return (value * activity.resources.displayMetrics.density).toInt()
    }
}
