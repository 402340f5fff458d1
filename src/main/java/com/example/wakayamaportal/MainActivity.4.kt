/*
 * Hosts the campus portal in a WebView and manages the native controls around it. Top-bar buttons
 * for Moodle summary, quiz and external video are shown or hidden based on the current page URL,
 * and a Microsoft video page overrides the Moodle checks. Non-web schemes and video pages are sent
 * to other apps through view intents. Fullscreen video from the WebChromeClient is shown in a
 * black container laid over the decor view. Starting a video summary first checks AI access, then
 * on Android 13 and later asks about notifications through a themed dialog before saving the
 * audio; the downloaded chunk and full files are kept in fields.
 */
package com.example.wakayamaportal

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.example.wakayamaportal.ai.AiAccess
import com.example.wakayamaportal.ui.theme.bindPelbeNixNativeTypography
import java.io.File

class MainActivity : ComponentActivity() {
    /**
     * Every visibility update and the external-open path read webView.url, so this must be
     * assigned before any of them run.
     */
    private lateinit var webView: WebView
    /**
     * These buttons may still be null, so each visibility update uses safe calls and does nothing
     * until the buttons exist.
     */
    private var moodleSummaryTopButton: TextView? = null
    private var moodleQuizTopButton: TextView? = null
    private var externalVideoTopButton: TextView? = null
    /**
     * Set and cleared together with fullscreenVideoCallback; a non-null container means a
     * fullscreen video is showing.
     */
    private var fullscreenVideoContainer: FrameLayout? = null
    private var fullscreenVideoCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * True only while the "allow and start" path is waiting on the system prompt, so the launcher
     * result starts the summary just for that request.
     */
    private var pendingMoodleSummaryStartAfterNotificationRequest = false
    /**
     * Registered in a property initializer, so registration happens during construction, before
     * the activity starts, as the Activity Result API requires.
     */
    private val requestMoodleSummaryNotificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
            // The summary starts whether or not the permission was granted
            if (pendingMoodleSummaryStartAfterNotificationRequest) {
                // Cleared before starting, so a second result delivery cannot start the summary
                // twice.
                pendingMoodleSummaryStartAfterNotificationRequest = false
                saveBestMoodleAudioWithProgress()
            }
        }
    /**
     * Replaced only after a successful download; a failed download keeps the previous files.
     */
    private var lastMoodleAudioChunkFiles: List<File>? = null
    private var lastMoodleAudioFullFile: File? = null

    // Navigation bar — managed by BrowserNavigationBar component
    private var browserNavigationBar: BrowserNavigationBar? = null

    companion object {

    }

    private fun rememberPostLoginAction(openUrl: String) {
        val campusLogin = getCampusLogin()
        // The URL is resolved before it is stored, so the resumed action uses the resolved form.
        campusLogin.rememberPostLoginAction(resolveOpenUrl(openUrl))
    }

    private fun maybeResumePostLoginAction(currentUrl: String) {
        getCampusLogin().maybeResumePostLoginAction(currentUrl)
    }

    private fun clearPostLoginAction() {
        getCampusLogin().clearPostLoginAction()
    }

    /**
     * Summary shows only on pages that are neither Microsoft video nor Moodle interaction pages
     * and that getMoodlePages allows. Quiz shows on any non-video page it allows, including
     * interaction pages.
     */
    private fun updateMoodleSummaryButtonVisibility() {
        val url = webView.url.orEmpty()
        val isMicrosoftVideoPage = isMicrosoftVideoUrl(url)
        val isMoodleInteractionPage = isMoodleInteractionPage(url)
        val summaryVisibility =
            if (!isMicrosoftVideoPage && !isMoodleInteractionPage && getMoodlePages().shouldShowMoodleSummaryTools()) View.VISIBLE else View.GONE
        val quizVisibility =
            if (isMicrosoftVideoPage || !getMoodlePages().shouldShowMoodleQuizTool()) View.GONE else View.VISIBLE
        moodleSummaryTopButton?.visibility = summaryVisibility
        moodleQuizTopButton?.visibility = quizVisibility
        // Called last so its video-page rule can hide both Moodle buttons again and refresh the
        // navigation bar's action row.
        updateExternalVideoButtonVisibility()
    }

    /**
     * Also safe to call on its own: on a Microsoft video page it forces both Moodle buttons to
     * GONE whatever they were set to before.
     */
    private fun updateExternalVideoButtonVisibility() {
        val isMicrosoftVideoPage = isMicrosoftVideoUrl(webView.url.orEmpty())
        externalVideoTopButton?.visibility = if (isMicrosoftVideoPage) View.VISIBLE else View.GONE
        if (isMicrosoftVideoPage) {
            moodleSummaryTopButton?.visibility = View.GONE
            moodleQuizTopButton?.visibility = View.GONE
        }
        browserNavigationBar?.refreshActionRow()
    }

    /**
     * A null view, or a request made while a container is already showing, is answered by
     * reporting the view hidden at once. Otherwise the WebView would believe it had entered
     * fullscreen.
     */
    private fun showFullscreenVideoView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        if (view == null) {
            callback?.onCustomViewHidden()
            return
        }

        if (fullscreenVideoContainer != null) {
            callback?.onCustomViewHidden()
            return
        }

        val container = FrameLayout(this).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            addView(view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }
        // Both are stored here so hideFullscreenVideoView can remove the container and notify the
        // same callback.
        fullscreenVideoContainer = container
        fullscreenVideoCallback = callback
        window.decorView.let { decorView ->
            (decorView as? ViewGroup)?.addView(
                container,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }
        // Hides the status and navigation bars. A swipe brings them back only briefly, so the
        // video stays fullscreen.
        WindowCompat.getInsetsController(window, window.decorView).let { controller ->
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /**
     * Returns false when no fullscreen view is active. Otherwise it removes the container, clears
     * the state, tells the WebView the view is hidden, restores the system bars and returns true.
     */
    private fun hideFullscreenVideoView(): Boolean {
        val container = fullscreenVideoContainer ?: return false
        (window.decorView as? ViewGroup)?.removeView(container)
        fullscreenVideoContainer = null
        fullscreenVideoCallback?.onCustomViewHidden()
        fullscreenVideoCallback = null
        WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
        return true
    }

    internal fun openExternalAppUrlIfNeeded(url: String): Boolean {
        // Lowercased only for the scheme test; the URL as given is passed on.
        val lowerUrl = url.lowercase()
        return if (
            (
                lowerUrl.startsWith("http://") ||
                    lowerUrl.startsWith("https://") ||
                    lowerUrl.startsWith("about:") ||
                    lowerUrl.startsWith("blob:") ||
                    lowerUrl.startsWith("data:") ||
                    lowerUrl.startsWith("javascript:")
                ) && !isMicrosoftVideoUrl(url)
        ) {
            false
        } else {
            openUrlExternally(url, showFailureToast = false)
        }
    }

    internal fun openCurrentPageExternally() {
        val currentUrl = webView.url.orEmpty()
        // Stops an empty URL from being turned into a view intent.
        if (currentUrl.isBlank()) {
            Toast.makeText(this, "開けるURLがありません", Toast.LENGTH_SHORT).show()
            return
        }
        openUrlExternally(currentUrl, showFailureToast = true)
    }

    /**
     * A URI that cannot be parsed returns false with no toast, whatever showFailureToast says. A
     * toast appears only when parsing worked but no activity could start.
     */
    private fun openUrlExternally(url: String, showFailureToast: Boolean): Boolean {
        val intent = runCatching {
            if (url.startsWith("intent:", ignoreCase = true)) {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    // The explicit component is cleared on both the intent and its selector, so
                    // the target is found only by implicit matching limited to browsable handlers.
                    component = null
                    selector?.let { selectorIntent ->
                        selectorIntent.component = null
                        selectorIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                    }
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }
        }.getOrNull() ?: return false

        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // runCatching also catches the case where no activity matches the intent, turning it into
        // false.
        val opened = runCatching { startActivity(intent) }.isSuccess

        if (!opened && showFailureToast) {
            Toast.makeText(this, "外部アプリで開けませんでした", Toast.LENGTH_SHORT).show()
        }
        return opened
    }

    /**
     * Case-insensitive substring test. A host such as "example.org" still matches when the URL
     * path contains "campusweb".
     */
    private fun isCampusUrl(host: String, url: String): Boolean {
        return host.contains("campusweb", ignoreCase = true) ||
            host.contains("kmags", ignoreCase = true) ||
            url.contains("campusweb", ignoreCase = true)
    }

    /**
     * onProgress defaults to a no-op. onDone always gets the message, whether the download worked
     * or failed.
     */
    private fun downloadFullMoodleAudioCandidate(
        candidate: MoodleVideoCandidate,
        onProgress: (Int, String) -> Unit = { _, _ -> },
        onDone: (String) -> Unit
    ) {
        getMoodleAudioTransfer().download(
            candidate = candidate,
            userAgent = webView.settings.userAgentString,
            currentPageUrl = getMoodlePages().session.currentPageUrl ?: webView.url ?: moodleUrl,
            onProgress = onProgress
        ) { downloaded, message ->
            if (downloaded != null) {
                lastMoodleAudioChunkFiles = downloaded.chunkFiles
                lastMoodleAudioFullFile = downloaded.fullFile
            }
            onDone(message)
        }
    }

    /**
     * The AI access check comes first. The notification prompt applies only on API 33 (TIRAMISU)
     * and later when permission is not granted; older devices, or devices that already granted it,
     * start at once.
     */
    private fun startMoodleSummaryAfterNotificationPrompt() {
        if (!isAiToolsAvailable()) {
            Toast.makeText(this, AiAccess.lockedMessage(), Toast.LENGTH_LONG).show()
            return
        }
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // If the permission was asked for before and the system no longer shows a rationale, a
            // new request would not show a prompt, so the settings dialog is used instead.
            if (
                wasMoodleSummaryNotificationPermissionRequested() &&
                !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            ) {
                showMoodleSummaryNotificationBlockedDialog()
                return
            }
            showMoodleSummaryNotificationChoiceDialog(
                title = "通知を許可しますか？",
                message = "動画要約はバックグラウンドで続きます。通知を許可すると、進行状況と完了を確認しやすくなります。",
                primaryText = "許可して開始",
                secondaryText = "通知なしで開始",
                onPrimary = {
                    pendingMoodleSummaryStartAfterNotificationRequest = true
                    markMoodleSummaryNotificationPermissionRequested()
                    requestMoodleSummaryNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                },
                onSecondary = {
                    pendingMoodleSummaryStartAfterNotificationRequest = false
                    saveBestMoodleAudioWithProgress()
                }
            )
        } else {
            saveBestMoodleAudioWithProgress()
        }
    }

    /**
     * The primary choice only opens settings and does not start the summary. The secondary choice
     * starts it without notifications.
     */
    private fun showMoodleSummaryNotificationBlockedDialog() {
        showMoodleSummaryNotificationChoiceDialog(
            title = "通知が許可されていません",
            message = "端末側で通知が許可されていないため、要約の進行状況や完了通知を表示できません。設定で許可するか、通知なしで開始できます。",
            primaryText = "設定を開く",
            secondaryText = "通知なしで開始",
            onPrimary = { openAppNotificationSettings() },
            onSecondary = { saveBestMoodleAudioWithProgress() }
        )
    }

    /**
     * Builds the dialog in code from the current chrome theme. Desk themes get square corners and
     * deskLinePx strokes; other themes get rounded corners and 1dp strokes.
     */
    private fun showMoodleSummaryNotificationChoiceDialog(
        title: String,
        message: String,
        primaryText: String,
        secondaryText: String,
        onPrimary: () -> Unit,
        onSecondary: () -> Unit
    ) {
        val context = this
        val dialog = Dialog(context)
        val theme = currentBrowserChromeTheme()

        val surface = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(22.dp(), 20.dp(), 22.dp(), 18.dp())

            background = GradientDrawable().apply {
                setColor(android.graphics.Color.parseColor(theme.surface))
                cornerRadius = if (theme.isDesk) 0f else 24.dp().toFloat()
                setStroke(if (theme.isDesk) deskLinePx() else 1.dp(), android.graphics.Color.parseColor(theme.border))
            }
        }

        val badge = TextView(context).apply {
            text = "通知"
            textSize = 12f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(android.graphics.Color.parseColor(theme.accent))
            gravity = Gravity.CENTER
            setPadding(10.dp(), 5.dp(), 10.dp(), 5.dp())
            background = GradientDrawable().apply {
                setColor(android.graphics.Color.parseColor(theme.accentSoft))
                // A 999px radius is larger than any badge height, so the badge is a pill at any
                // text size.
                cornerRadius = if (theme.isDesk) 0f else 999f
                setStroke(if (theme.isDesk) deskLinePx() else 1.dp(), android.graphics.Color.parseColor(theme.border))
            }
        }
        surface.addView(
            badge,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, 10.dp()) }
        )

        val titleView = TextView(context).apply {
            text = title
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(android.graphics.Color.parseColor(theme.foreground))
            setLineSpacing(0f, 1.12f)
        }
        surface.addView(titleView)

        val messageView = TextView(context).apply {
            text = message
            textSize = 14f
            // Light themes use this fixed grey in place of theme.muted.
            setTextColor(android.graphics.Color.parseColor(if (theme.isDark) theme.muted else "#526C77"))
            setLineSpacing(3.dp().toFloat(), 1.05f)
            setPadding(0, 8.dp(), 0, 16.dp())
        }
        surface.addView(messageView)

        val buttonRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        val secondaryButton = context.themedDialogButton(
            textValue = secondaryText,
            theme = theme,
            filled = false
        ) {
            // The dialog is dismissed before the action runs, so a permission prompt or second
            // dialog opened by the action does not sit on top of this one.
            dialog.dismiss()
            onSecondary()
        }
        val primaryButton = context.themedDialogButton(
            textValue = primaryText,
            theme = theme,
            filled = true
        ) {
            dialog.dismiss()
            onPrimary()
        }
        // Zero width with weight 1f gives each button half the row, less the 10dp gap.
        buttonRow.addView(
            secondaryButton,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                setMargins(0, 0, 10.dp(), 0)
            }
        )
        buttonRow.addView(
            primaryButton,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        surface.addView(buttonRow)

        dialog.setContentView(surface)
        // Applied after every child has been added, so the whole finished view tree gets the
        // typography.
        bindPelbeNixNativeTypography(surface)
        // A transparent window background leaves only the surface drawable, with its corners and
        // stroke, visible.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

        dialog.setOnShowListener {
            // The width is set once the dialog is shown, at 88% of the screen; for example, 1080px
            // becomes 950px.
            val width = (context.resources.displayMetrics.widthPixels * 0.88f).toInt()
            dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        dialog.show()
        // The window's bars are adjusted after show(). The navigation bar is tinted only for dark
        // themes, and bar icons switch to the light style when the theme is light.
        dialog.window?.let { window ->
            if (theme.isDark) {
                window.navigationBarColor = android.graphics.Color.parseColor(theme.surface)
            }
            WindowCompat.getInsetsController(window, window.decorView).apply {
                isAppearanceLightStatusBars = !theme.isDark
                isAppearanceLightNavigationBars = !theme.isDark
            }
        }
    }

}
