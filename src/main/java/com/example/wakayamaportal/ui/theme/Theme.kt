/*
 * Builds the app's Material 3 theme from a PelbeNixThemeColors palette. The palette is mapped to a
 * ColorScheme, with Desk overrides layered on top, and paired with a shape set and a typography
 * built from the effective font. Density is also scaled by the user's text-size multiplier.
 * WakayamaPortalTheme resolves the palette, syncs the host Activity's window background and
 * system-bar icons, then hands off to PelbeNixMaterialTheme. Dialog windows are synced separately
 * by PelbeNixDialogSystemBars. A private composition local carries the unscaled density so nested
 * themes apply the multiplier only once.
 */
package com.example.wakayamaportal.ui.theme

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

// 通常テーマの角丸
private val PelbeNixShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(20.dp),
)

// Desk 風の硬い角（小さい部品は最大 8dp、大きい面は直角）
private val DeskShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(0.dp),
    extraLarge = RoundedCornerShape(0.dp),
)

// 文字サイズ倍率を掛ける前の base Density を子孫へ渡し、入れ子のテーマで倍率が重ならないようにする CompositionLocal
private val LocalPelbeNixBaseDensity = staticCompositionLocalOf<Density?> { null }

// PelbeNixThemeColors を Material3 ColorScheme にマッピングする。
// Desk ではインク色と紙色で一部の役割を上書きする。
fun pelbeNixMaterialColors(theme: PelbeNixThemeColors): ColorScheme {
    // Desk starts from the same base mapping, so only the seven roles in the copy below differ
    // from the non-Desk scheme.
    val mapped = baseMaterialColors(theme)
    if (!theme.isDesk) return mapped
    return mapped.copy(
        // secondary 面の上の文字はインク色
        onSecondary = deskInk,
        onSecondaryContainer = deskInk,
        // 枠線もインク色
        outline = deskInk,
        outlineVariant = deskInk,
        // 高いコンテナ面は紙色
        surfaceContainerHigh = deskPaper,
        surfaceContainerHighest = deskPaper,
    )
}

// 通常テーマの ColorScheme。Desk ではこの上にインク色と紙色を重ねる。
private fun baseMaterialColors(theme: PelbeNixThemeColors): ColorScheme {
    // Roles not named in the copy below keep the stock Material dark or light defaults.
    val base = if (theme.isDark) darkColorScheme() else lightColorScheme()
    val infoLike = theme.semantic.info
    val infoLikeOn = theme.onAccent
    val infoLikeContainer = theme.semantic.infoSoft
    val infoLikeContainerOn = theme.semantic.info
    // True only for MIKAN mode; then secondaryContainer takes the info-soft color instead of
    // accentSoft.
    val deskOrMikanFamily = theme.mode == PelbeNixVisualTheme.MIKAN
    val actionVisible = if (deskOrMikanFamily) infoLikeContainer else theme.accentSoft
    // Primary roles come from the semantic info color, secondary from accent and tertiary from the
    // palette's primary; surfaceTint is transparent, so elevated surfaces get no tint overlay.
    return base.copy(
        primary = infoLike,
        onPrimary = infoLikeOn,
        primaryContainer = infoLikeContainer,
        onPrimaryContainer = infoLikeContainerOn,
        inversePrimary = if (theme.isDark) theme.actionSurface else theme.accentSoft,

        secondary = theme.accent,
        onSecondary = theme.onAccent,
        secondaryContainer = if (deskOrMikanFamily) actionVisible else theme.accentSoft,
        onSecondaryContainer = theme.accent,

        tertiary = theme.primary,
        onTertiary = if (theme.isDark) theme.background else Color.White,
        tertiaryContainer = theme.surfaceTint,
        onTertiaryContainer = theme.primaryDeep,

        background = theme.background,
        onBackground = theme.primary,

        surface = theme.surface,
        onSurface = theme.primary,
        surfaceVariant = theme.surfaceTint,
        onSurfaceVariant = theme.muted,
        surfaceTint = Color.Transparent,

        inverseSurface = theme.primaryDeep,
        inverseOnSurface = if (theme.isDark) theme.background else Color.White,

        error = theme.semantic.critical,
        onError = theme.onAccent,
        errorContainer = theme.semantic.criticalSoft,
        onErrorContainer = theme.semantic.critical,

        outline = theme.muted,
        outlineVariant = theme.muted.copy(alpha = .8f),

        surfaceBright = if (theme.isDark) theme.surfaceTint else theme.surface,
        surfaceDim = theme.surfaceTint,
        surfaceContainer = theme.surface,
        surfaceContainerHigh = theme.surfaceTint,
        surfaceContainerHighest = theme.surfaceTint,
        surfaceContainerLow = theme.surface,
        surfaceContainerLowest = if (theme.isDark) theme.background else theme.surface
    )
}

/**
 * ダイアログの Window（DialogWindowProvider）のステータスバー／ナビゲーションバーのアイコン色をテーマに合わせる。
 */
@Composable
fun PelbeNixDialogSystemBars() {
    val view = LocalView.current
    val colors = LocalPelbeNixTheme.current
    // ダイアログ配下でなければ何もしない
    val dialogWindow = (view.parent as? DialogWindowProvider)?.window ?: return
    // SideEffect runs after every successful composition, so icon colors follow a theme switch; a
    // light appearance means dark icons, hence the negation of isDark.
    SideEffect {
        val insetsController = WindowCompat.getInsetsController(dialogWindow, view)
        insetsController.isAppearanceLightStatusBars = !colors.isDark
        insetsController.isAppearanceLightNavigationBars = !colors.isDark
    }
}

// テーマに合わせたMaterial 3テーマを提供する
@Composable
fun WakayamaPortalTheme(
    themeId: String? = null, // nullの場合は永続化設定に従い、指定があればそのテーマを使う
    content: @Composable () -> Unit
) {
    val persisted = rememberPelbeNixTheme()
    // An id equal to the persisted one reuses the persisted palette instead of looking it up
    // again.
    val colors = if (themeId != null && themeId != persisted.id) pelbeNixThemeById(themeId) else persisted

    // Activityのウィンドウ背景とステータスバー・ナビゲーションバーのアイコン色をテーマに合わせる
    // プレビュー（isInEditMode）の場合は処理をスキップする
    // ダイアログ配下はWadaPoDialogSystemBarsに任せる
    val context = LocalContext.current
    val view = LocalView.current
    // Keyed on context, so the wrapper chain is walked only when the context changes.
    val activity = remember(context) { context.themeActivity() }
    // Window calls need a real Activity. A dialog owns its own window, which
    // PelbeNixDialogSystemBars handles.
    if (!view.isInEditMode && view.parent !is DialogWindowProvider && activity != null) {
        // Background and icon appearance are reapplied after each composition so the window
        // matches the current palette.
        SideEffect {
            activity.window.setBackgroundDrawable(
                ColorDrawable(colors.background.toArgb())
            )
            val insetsController =
                WindowCompat.getInsetsController(activity.window, view)
            insetsController.isAppearanceLightStatusBars = !colors.isDark
            insetsController.isAppearanceLightNavigationBars = !colors.isDark
        }
    }

    PelbeNixMaterialTheme(colors, content)
}

// Contextチェーンを辿ってActivityを取り出す（LocalContext には Activity が直接入ってくるとは限らないため）
private fun Context.themeActivity(): Activity? {
    // Example: a ContextThemeWrapper around an Activity is not itself an Activity, so its
    // baseContext is taken and the next pass returns the Activity.
    var current = this
    while (current is android.content.ContextWrapper) {
        if (current is Activity) return current
        val next = current.baseContext
        // A wrapper whose base is itself would otherwise loop forever.
        if (next === current) return null
        current = next
    }
    // Reached once the chain hits a non-wrapper or a null base; since Activity is a
    // ContextWrapper, this yields null.
    return current as? Activity
}

/**
 * Applies a given palette without touching any window, so it can be nested inside
 * WakayamaPortalTheme to give a subtree a different palette.
 */
@Composable
fun PelbeNixMaterialTheme(
    theme: PelbeNixThemeColors,
    content: @Composable () -> Unit
) {
    // The stored font is adjusted against the palette before use.
    val font = effectivePelbeNixFont(rememberPelbeNixFont(), theme)
    val textSize = rememberPelbeNixTextSize()

    // フォントが変わったときだけ typography を作り直す
    val typography = remember(font) { pelbeNixTypography(font) }

    // 二重適用ガード：倍率を積み上げず、倍率適用前の base 密度から毎回計算する
    val previousBase = LocalPelbeNixBaseDensity.current
    // The outermost call sees null and takes the real device density; nested calls reuse it.
    // Example: device density 2.75 at multiplier 1.2 gives 3.3 at every nesting level, never 3.96.
    val base = previousBase ?: LocalDensity.current

    // textSize や base が変わったときに Density を入れ替える
    val adjustedDensity = remember(base, textSize) {
        // Only density is multiplied and fontScale is kept, so both dp and sp sizes grow by the
        // multiplier.
        Density(
            density = base.density * textSize.multiplier,
            fontScale = base.fontScale
        )
    }

    // 倍率が小さいときは最小タッチ領域を倍率で割り、縮小後も実寸で48dpを確保する（拡大側ではデフォルトの48dpを維持）
    val smallTextMultiplierThreshold = 1.0f
    // At multiplier 0.8 this gives 60dp in scaled units, which renders as 60 × 0.8 = 48 real dp.
    // At 1.2 the plain 48dp renders as 57.6 real dp.
    val adjustedInteractiveMinSize = if (textSize.multiplier < smallTextMultiplierThreshold) {
        48.dp / textSize.multiplier
    } else {
        48.dp
    }

    // Providing base alongside the scaled density keeps the unscaled value available to any nested
    // PelbeNixMaterialTheme.
    CompositionLocalProvider(
        LocalPelbeNixTheme provides theme,
        LocalPelbeNixBaseDensity provides base,
        LocalDensity provides adjustedDensity,
        LocalMinimumInteractiveComponentSize provides adjustedInteractiveMinSize,
    ) {
        // The ColorScheme is rebuilt on every recomposition; Desk gets the hard-cornered shapes.
        MaterialTheme(
            colorScheme = pelbeNixMaterialColors(theme),
            shapes = if (theme.isDesk) DeskShapes else PelbeNixShapes,
            typography = typography,
            content = content
        )
    }
}
