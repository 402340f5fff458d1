/*
 * Prepares audio for a Moodle lecture-video summary from inside the activity.
 * saveBestMoodleAudioWithProgress shows a themed bottom dialog and an ongoing notification, then
 * polls the current page for an HLS video candidate up to seven times. It downloads that
 * candidate's audio while mirroring progress in the dialog, and on success enqueues the summary
 * worker and reopens the summary sheet. One per-attempt notification tag ties all notification
 * updates together, and a closed flag plus one main-thread handler stop pending work once the
 * dialog is dismissed. Smaller helpers build themed dialog buttons, open notification settings and
 * persist whether the notification permission was requested.
 */
package com.example.wakayamaportal

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.example.wakayamaportal.media_summary_v2.MediaSummaryNotificationHelper
import com.example.wakayamaportal.ui.theme.bindPelbeNixNativeTypography

class MainActivity : ComponentActivity() {
    /**
     * Builds a tappable text button from the chrome theme: primary buttons use actionSurface fill
     * with onActionSurface text, secondary ones use surface fill with accent text and stroke; desk
     * themes get 8dp corners and the deskLinePx stroke instead of 14dp corners and a 1dp stroke.
     */
    private fun themedDialogButton(
        label: String,
        theme: BrowserChromeTheme,
        primary: Boolean,
        onTap: () -> Unit
    ): TextView {
        return TextView(this).apply {
            text = label
            textSize = 14f
            minimumHeight = 48.dp()
            setPadding(12.dp(), 10.dp(), 12.dp(), 10.dp())
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor(if (primary) theme.onActionSurface else theme.accent))
            background = GradientDrawable().apply {
                setColor(Color.parseColor(if (primary) theme.actionSurface else theme.surface))
                cornerRadius = (if (theme.isDesk) 8 else 14).dp().toFloat()
                setStroke(if (theme.isDesk) deskLinePx() else 1.dp(), Color.parseColor(if (primary) theme.actionSurface else theme.accent))
            }
            setOnClickListener { onTap() }
        }
    }

    private fun openAppNotificationSettings() {
        // From API 26 the per-app notification settings screen exists; older releases fall back to
        // the app details screen, addressed by a package: URI.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:$packageName"))
        }
        // If the settings activity cannot be started, the app details screen is tried instead; a
        // failure on that second attempt is not caught here.
        kotlin.runCatching { startActivity(intent) }
            .onFailure {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:$packageName")))
            }
    }

    /**
     * Reads the flag from the wakayama_permissions preferences; it is false until
     * markMoodleSummaryNotificationPermissionRequested has stored true.
     */
    private fun wasMoodleSummaryNotificationPermissionRequested(): Boolean {
        return getSharedPreferences("wakayama_permissions", MODE_PRIVATE)
            .getBoolean("moodle_summary_notification_requested", false)
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences reflect true at once, so
     * the reader above sees it immediately.
     */
    private fun markMoodleSummaryNotificationPermissionRequested() {
        getSharedPreferences("wakayama_permissions", MODE_PRIVATE)
            .edit()
            .putBoolean("moodle_summary_notification_requested", true)
            .apply()
    }

    private fun saveBestMoodleAudioWithProgress() {
        // Only one summary job runs at a time: if one is active, the summary sheet is shown with a
        // message and no dialog, notification or download starts.
        if (moodleSummaryJobs.activeJob() != null) {
            showMoodleSummarySheet("動画要約はすでに処理中です。完了までバックグラウンドで続けます。")
            return
        }

        // The timestamp makes the tag unique per attempt, so every later show or cancel in this
        // method replaces or removes only this attempt's notification.
        val notifyTag = "moodle_audio_prepare_" + System.currentTimeMillis()
        val notificationHelper = MediaSummaryNotificationHelper(applicationContext)
        notificationHelper.show(
            title = moodlePages.currentMoodleSummaryTitle(),
            message = "動画音声を準備中です。要約開始後は通知で進行状況を表示します。",
            tag = notifyTag,
            ongoing = true
        )

        val dialog = Dialog(this)
        val theme = currentBrowserChromeTheme()
        val handler = Handler(Looper.getMainLooper())
        // Set by the dismiss listener and checked before every detection attempt and before the
        // success step touches the dialog.
        var closed = false

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(22.dp(), 20.dp(), 22.dp(), 18.dp())
            background = GradientDrawable().apply {
                setColor(Color.parseColor(theme.surface))
                val radius = if (theme.isDesk) 0f else 28.dp().toFloat()
                // Non-desk themes round only the first four radii, the top-left and top-right
                // corners, because the sheet sits against the bottom edge.
                cornerRadii = if (theme.isDesk) floatArrayOf(0f,0f,0f,0f,0f,0f,0f,0f) else floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
                setStroke(if (theme.isDesk) deskLinePx() else 1.dp(), Color.parseColor(theme.border))
            }
            // Sets absolute padding each time, so repeated inset passes never stack; for example,
            // a 48px navigation bar gives a bottom padding of 18dp plus 48px.
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                v.setPadding(22.dp(), 20.dp(), 22.dp(), 18.dp() + bottom)
                insets
            }
        }

        val title = TextView(this).apply {
            text = "音声保存"
            textSize = 19f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor(theme.foreground))
        }
        val status = TextView(this).apply {
            text = "動画候補を確認しています..."
            textSize = 13f
            setTextColor(Color.parseColor(theme.muted))
            setPadding(0, 10.dp(), 0, 10.dp())
        }
        val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            // Starts at 4 so the bar shows movement during detection; the download stage raises it
            // to at least 8.
            setProgress(4)
            DrawableCompat.setTint(progressDrawable, Color.parseColor(summaryAccentColor()))
        }
        val closeButton = TextView(this).apply {
            text = "閉じる"
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor(theme.foreground))
            gravity = Gravity.CENTER
            minHeight = 48.dp()
            minimumHeight = 48.dp()
            setPadding(14.dp(), 11.dp(), 14.dp(), 11.dp())
            background = GradientDrawable().apply {
                setColor(Color.parseColor(theme.surface))
                cornerRadius = if (theme.isDesk) 8.dp().toFloat() else 12.dp().toFloat()
                setStroke(if (theme.isDesk) deskLinePx() else 1.dp(), Color.parseColor(theme.border))
            }
            setOnClickListener {
                dialog.dismiss()
            }
        }
        content.addView(title)
        content.addView(status)
        content.addView(progress, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 8.dp()))
        content.addView(closeButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = 14.dp()
        })

        dialog.setContentView(content)
        bindPelbeNixNativeTypography(content)
        // Clearing all handler callbacks cancels both pending detection retries and a pending
        // delayed success step.
        dialog.setOnDismissListener {
            closed = true
            handler.removeCallbacksAndMessages(null)
        }
        // Window layout is applied on show, once the window exists; the transparent background
        // leaves the rounded content drawable as the visible shape.
        dialog.setOnShowListener {
            dialog.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                window.setGravity(Gravity.BOTTOM)
            }
            // ダイアログの土台は下端まで広げ、中身だけ navigationBars の高さ分だけ上げる。
            ViewCompat.requestApplyInsets(content)
        }
        dialog.show()
        // Light themes get dark bar icons and dark themes light ones; dark themes also paint the
        // navigation bar in the surface colour.
        dialog.window?.let { window ->
            if (theme.isDark) {
                window.navigationBarColor = Color.parseColor(theme.surface)
            }
            WindowCompat.getInsetsController(window, window.decorView).apply {
                isAppearanceLightStatusBars = !theme.isDark
                isAppearanceLightNavigationBars = !theme.isDark
            }
        }

        // A null candidate or any non-HLS candidate ends in a failure state with zero progress and
        // a non-ongoing notification under the same tag.
        fun startSave(candidate: MoodleVideoCandidate?) {
            if (candidate == null || candidate.type != MoodleVideoCandidateType.HLS) {
                status.text = moodlePages.buildHlsCandidateWaitMessage()
                progress.setProgress(0)
                notificationHelper.show(
                    title = "動画音声を準備できませんでした",
                    message = moodlePages.buildHlsCandidateWaitMessage(),
                    tag = notifyTag
                )
                return
            }

            // The title is stored on moodlePages before downloading; a blank or null title falls
            // back to a generic lecture-video label in the notification.
            moodlePages.lastSourceTitle = moodlePages.currentMoodleSummaryTitle(candidate)
            notificationHelper.show(
                title = moodlePages.lastSourceTitle?.ifBlank { "Moodle授業動画" } ?: "Moodle授業動画",
                message = "動画から要約用の音声を取り出しています。",
                tag = notifyTag,
                ongoing = true
            )
            status.text = "音声マニフェストを確認しています..."
            progress.setProgress(8)
            // Download progress is clamped to 8..100, so it never drops below the value set here;
            // success is judged only by whether the result text contains OK.
            downloadFullMoodleAudioCandidate(
                candidate = candidate,
                onProgress = { percent, message ->
                    progress.isIndeterminate = false
                    progress.setProgress(percent.coerceIn(8, 100))
                    status.text = message
                },
                onDone = { result ->
                    progress.isIndeterminate = false
                    progress.setProgress(if (result.contains("OK")) 100 else 0)
                    status.text = result
                    if (result.contains("OK")) {
                        progress.setProgress(100)
                        // 音声保存に成功したら、準備中の通知を消して要約シートへ戻す。
                        handler.postDelayed({
                            // After a 450ms pause showing the full bar, the worker is enqueued and
                            // the notification cancelled; a dismissal before the pause ends
                            // removes this callback, and the guard below only protects dismissing
                            // and reopening the sheet.
                            val started = enqueueMoodleSummaryWorker()
                            notificationHelper.cancel(notifyTag)
                            if (!closed && !isFinishing && !isDestroyed) {
                                dialog.dismiss()
                                showMoodleSummarySheet(
                                    if (started) {
                                        "音声を保存しました。要約はバックグラウンドで続けます。進行状況は通知に表示し、完了後は学習ノートに保存します。"
                                    } else {
                                        "音声は保存できましたが、要約を開始できませんでした。時間をおいてもう一度試すか、AI設定を確認してください。"
                                    }
                                )
                            }
                        }, 450)
                    } else {
                        // On failure the notification is replaced under the same tag without
                        // ongoing, and the dialog stays open showing the result text.
                        notificationHelper.show(
                            title = "動画音声を準備できませんでした",
                            message = result,
                            tag = notifyTag
                        )
                    }
                }
            )
        }

        // Polls for a candidate with index 0..6: each miss schedules the next attempt after
        // 1500ms, so six waits give about 9 seconds before startSave(null) reports failure.
        fun detectAndStart(index: Int) {
            if (closed || isFinishing || isDestroyed) return
            moodlePages.detectMoodleVideoCandidatesFromPage { _ ->
                if (closed || isFinishing || isDestroyed) return@detectMoodleVideoCandidatesFromPage
                // The callback's own argument is ignored; the choice comes from a fresh snapshot
                // of the collected candidates.
                val selected = moodlePages.candidates.primaryHlsCandidate(moodlePages.candidates.snapshotCandidates())
                if (selected != null) {
                    startSave(selected)
                } else if (index < 6) {
                    // Indeterminate while waiting because no percentage is known; the counter
                    // shows index + 1 out of 7 attempts.
                    progress.isIndeterminate = true
                    status.text = "音声候補を探しています。動画を再生したまま少しお待ちください… (${index + 1}/7)"
                    handler.postDelayed({ detectAndStart(index + 1) }, 1500)
                } else {
                    progress.isIndeterminate = false
                    startSave(null)
                }
            }
        }

        // The first detection runs immediately; later attempts run through the main-thread handler
        // so dismissal can cancel them.
        detectAndStart(0)
    }

    companion object

}
