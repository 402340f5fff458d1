package com.example.wakayamaportal.hub

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.wakayamaportal.ui.theme.CustomThemeConfig
import com.example.wakayamaportal.ui.theme.normalizeCustomThemeConfig
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop
import com.example.wakayamaportal.ui.theme.resolveCustomTheme
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/**
 * The activity hosting the editor, found through the context wrappers; null if there is none.
 */
internal fun editorActivity(context: Context): Activity? {
    var current: Context? = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

private val CustomThemeSwatches = listOf("#355C86", "#23714D", "#B5542B", "#875C13", "#8A3F6B", "#4A4F57")

private fun hexColor(hex: String): Color? = runCatching {
    Color(android.graphics.Color.parseColor(hex.trim()))
}.getOrNull()

/**
 * Edits the custom theme: main colour, background tint, an optional background image and its
 * dim. While open, the screen previews the edited colours; saving stores the theme (and adopts the
 * staged image), closing discards staged images.
 */
@Composable
fun CustomThemeEditor(
    initialConfig: CustomThemeConfig,
    onDismiss: () -> Unit,
    onApplied: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val previewHost = LocalCustomThemePreview.current
    val editorAlive = remember { AtomicBoolean(true) }
    var mainColor by remember { mutableStateOf(initialConfig.mainColorHex) }
    var tintColor by remember { mutableStateOf(initialConfig.backgroundTintHex) }
    val backgroundImage = remember { mutableStateOf(initialConfig.backgroundImage.orEmpty()) }
    var dim by remember { mutableStateOf(initialConfig.backgroundImageDim) }
    val imageDrafts = remember { mutableStateOf(ArrayList<String>()) }
    val saveError = remember { mutableStateOf(false) }
    val imageError = remember { mutableStateOf("") }
    val importing = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val config = CustomThemeConfig(
        mainColorHex = mainColor.trim(),
        backgroundTintHex = tintColor.trim(),
        backgroundImage = backgroundImage.value.ifBlank { null },
        backgroundImageDim = dim,
    )
    val valid = normalizeCustomThemeConfig(config) != null

    // Previews the edited colours on the whole screen; valid edits only.
    if (valid) previewHost?.colors = resolveCustomTheme(config)
    DisposableEffect(previewHost) { PreviewHostDisposable(previewHost) }
    DisposableEffect(Unit) { EditorDisposeResult(editorAlive, context, imageDrafts) }

    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            importing.value = true
            imageError.value = ""
            scope.launch {
                importBackgroundImage(editorAlive, context, uri, imageDrafts, backgroundImage, saveError, imageError, importing)
            }
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val colors = LocalHubTheme.current
        Box(Modifier.fillMaxSize().pelbeNixBackdrop(colors)) {
            Column(
                modifier = Modifier
                    .systemBarsPadding()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("カスタムテーマ", color = colors.primary, style = MaterialTheme.typography.headlineSmall)
                listOf(
                    Triple("メインの色", mainColor) { value: String -> mainColor = value },
                    Triple("背景の色", tintColor) { value: String -> tintColor = value },
                ).forEach { (label, value, onChange) ->
                    OutlinedTextField(
                        value = value,
                        onValueChange = { onChange(it.take(7)); saveError.value = false },
                        label = { Text(label) },
                        singleLine = true,
                        isError = hexColor(value) == null,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CustomThemeSwatches.forEach { swatch ->
                            Box(
                                Modifier
                                    .size(32.dp)
                                    .background(hexColor(swatch) ?: Color.Gray, InnerCardRadius)
                                    .clickable(onClickLabel = swatch) { onChange(swatch); saveError.value = false }
                            )
                        }
                    }
                }
                Text("背景画像", color = colors.primary, style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    AppAction(
                        text = if (importing.value) "読み込み中…" else if (backgroundImage.value.isBlank()) "画像を選ぶ" else "画像を変更",
                        onClick = { pickImage.launch("image/*") },
                        symbol = UiSymbol.Folder,
                        enabled = !importing.value,
                    )
                    if (backgroundImage.value.isNotBlank()) {
                        AppAction("画像を外す", { backgroundImage.value = "" }, symbol = UiSymbol.Close)
                    }
                }
                if (imageError.value.isNotBlank()) {
                    Text(imageError.value, color = colors.danger, style = MaterialTheme.typography.bodySmall)
                }
                if (backgroundImage.value.isNotBlank()) {
                    Text("画像の暗さ", color = colors.muted, style = MaterialTheme.typography.bodySmall)
                    Slider(value = dim, onValueChange = { dim = it }, valueRange = 0f..0.8f)
                }
                if (saveError.value) {
                    Text("テーマを保存できませんでした。色を確認してください。", color = colors.danger, style = MaterialTheme.typography.bodySmall)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    AppAction("キャンセル", onDismiss, modifier = Modifier.weight(1f))
                    AppAction(
                        text = if (saving.value) "保存中…" else "適用",
                        onClick = {
                            if (!saving.value) {
                                saving.value = true
                                scope.launch { saveCustomThemeAndClose(keyboard, onApplied, context, config, saveError, saving) }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        primary = true,
                        enabled = valid && !saving.value && !importing.value,
                    )
                }
            }
        }
    }
}
