/*
 * Holds the recorder screen's palette as packed ARGB ints, along with fixed Japanese status
 * labels, and maps a microphone level to a label and a color. The companion's from reads the app's
 * loaded theme through a Context and converts each Compose color with toArgb, so callers get plain
 * Int colors. Callers build one instance with from, then query labels and level colors from it.
 */
package com.example.wakayamaportal.study

import android.content.Context
import androidx.compose.ui.graphics.toArgb
import com.example.wakayamaportal.ui.theme.PelbeNixVisualTheme
import com.example.wakayamaportal.ui.theme.semantic
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.loadPelbeNixTheme

data class RecorderTheme(
    val isMikan: Boolean,
    val background: Int,
    val surface: Int,
    val inputSurface: Int,
    val border: Int,
    val primary: Int,
    val muted: Int,
    val action: Int,
    val info: Int,
    val caution: Int,
    val cautionSoft: Int,
    val positive: Int,
    val critical: Int,
    val isDark: Boolean,
    val onAction: Int,
    val onSemantic: Int,
    val isDesk: Boolean = false
) {
    fun recordingStatusMessage(): String =
        "録音中"

    fun pauseStatusMessage(): String =
        "一時停止中"

    /**
     * Returns the same text as recordingStatusMessage, so resuming shows the recording label
     * again.
     */
    fun resumeStatusMessage(): String =
        "録音中"

    fun startingMicMessage(): String =
        "マイク確認中"

    fun pausedMicMessage(): String =
        "一時停止中"

    fun stoppedMicMessage(): String =
        "録音停止"

    /**
     * Thresholds are checked top-down and the first match wins: level 40 fails 88, passes 30 and
     * gets the second label; zero and negative levels fall through to else.
     */
    fun micMessage(level: Int): String {
        return when {
            level >= 88 -> "音量大きめ"
            level >= 30 -> "録音できています"
            level >= 5 -> "音あり"
            else -> "待機中"
        }
    }

    /**
     * The bands differ from micMessage: level 10 gets the third label there but muted here,
     * because the color switches to info only at 14.
     */
    fun micLevelColor(level: Int): Int {
        return when {
            level >= 88 -> caution
            level >= 30 -> positive
            level >= 14 -> info
            else -> muted
        }
    }

    companion object {
        /**
         * Each call takes a snapshot of the current theme, so a later theme change needs a new
         * call. Some fields are renamed on the way: surfaceTint becomes inputSurface,
         * actionSurface becomes action, and onAccent becomes onSemantic.
         */
        fun from(context: Context): RecorderTheme {
            val colors = loadPelbeNixTheme(context)
            val semantic = colors.semantic
            return RecorderTheme(
                isMikan = colors.mode == PelbeNixVisualTheme.MIKAN,
                background = colors.background.toArgb(),
                surface = colors.surface.toArgb(),
                inputSurface = colors.surfaceTint.toArgb(),
                border = colors.border.toArgb(),
                primary = colors.primary.toArgb(),
                muted = colors.muted.toArgb(),
                action = colors.actionSurface.toArgb(),
                info = semantic.info.toArgb(),
                caution = semantic.caution.toArgb(),
                cautionSoft = semantic.cautionSoft.toArgb(),
                positive = semantic.positive.toArgb(),
                critical = semantic.critical.toArgb(),
                isDark = colors.isDark,
                onAction = colors.onActionSurface.toArgb(),
                onSemantic = colors.onAccent.toArgb(),
                isDesk = colors.isDesk,
            )
        }
    }
}
