package com.example.wakayamaportal.hub

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.wakayamaportal.ui.theme.AlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val ManualTaskImageLimit = 4

private fun formatManualDueDate(millis: Long?): String =
    millis?.let { SimpleDateFormat("yyyy/M/d", Locale.JAPAN).format(Date(it)) }.orEmpty()

private fun formatManualDueTime(millis: Long?): String =
    millis?.let { SimpleDateFormat("H:mm", Locale.JAPAN).format(Date(it)) }.orEmpty()

/**
 * "2026/5/20" with "9:30" gives that moment; a blank date gives no due time, and a blank time
 * means 23:59 of that day. Text that does not parse gives null with [valid] false.
 */
internal fun parseManualDue(dateText: String, timeText: String): Pair<Boolean, Long?> {
    val date = dateText.trim()
    if (date.isBlank()) return true to null
    val time = timeText.trim().ifBlank { "23:59" }
    val parser = SimpleDateFormat("yyyy/M/d H:mm", Locale.JAPAN).apply { isLenient = false }
    val parsed = runCatching { parser.parse("$date $time") }.getOrNull() ?: return false to null
    return true to parsed.time
}

/**
 * Adds ([initialTask] null) or edits a manual task: title, course (typed or picked from the
 * shown courses), due date and time, a link, up to four photos and a memo.
 */
@Composable
fun ManualTaskDialog(
    courseOptions: List<ManualCourseOption>,
    initialTask: HubTask?,
    onDismiss: () -> Unit,
    onSave: (String, String, Long?, String, List<String>, String) -> Unit,
) {
    val context = LocalContext.current
    val colors = LocalHubTheme.current
    var title by rememberSaveable { mutableStateOf(initialTask?.title.orEmpty()) }
    var course by rememberSaveable { mutableStateOf(initialTask?.courseTitle.orEmpty()) }
    var url by rememberSaveable { mutableStateOf(initialTask?.sourceUrl.orEmpty()) }
    var dueDate by rememberSaveable { mutableStateOf(formatManualDueDate(initialTask?.dueAtMillis)) }
    var dueTime by rememberSaveable { mutableStateOf(formatManualDueTime(initialTask?.dueAtMillis)) }
    var body by rememberSaveable {
        mutableStateOf(initialTask?.summary.orEmpty().takeUnless { it == "自分で追加した準備・メモ用タスクです。" }.orEmpty())
    }
    var images by rememberSaveable { mutableStateOf(initialTask?.imageUris.orEmpty()) }
    val (dueValid, dueAtMillis) = parseManualDue(dueDate, dueTime)
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uris.forEach { uri ->
            runCatching {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        images = (images + uris.map(Uri::toString)).distinct().take(ManualTaskImageLimit)
    }
    val shownOptions = courseOptions.filterNot { it.hidden }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            AppAction(
                text = "保存",
                onClick = { onSave(title.trim(), course.trim(), dueAtMillis, url.trim(), images, body.trim()) },
                primary = true,
                enabled = title.isNotBlank() && dueValid,
            )
        },
        dismissButton = { AppAction("キャンセル", onDismiss) },
        title = { Text(if (initialTask == null) "タスクを追加" else "タスクを編集") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text("タイトル") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = course,
                    onValueChange = { course = it },
                    label = { Text("科目") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (shownOptions.isNotEmpty()) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        shownOptions.forEach { option ->
                            AppAction(
                                text = option.title,
                                onClick = {
                                    course = option.title
                                    if (url.isBlank()) url = option.url
                                },
                                compact = true,
                                primary = option.title == course.trim(),
                            )
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = dueDate,
                        onValueChange = { dueDate = it },
                        label = { Text("締切日 (2026/5/20)") },
                        singleLine = true,
                        isError = !dueValid,
                        modifier = Modifier.weight(1f),
                    )
                    OutlinedTextField(
                        value = dueTime,
                        onValueChange = { dueTime = it },
                        label = { Text("時刻") },
                        singleLine = true,
                        isError = !dueValid,
                        modifier = Modifier.weight(0.6f),
                    )
                }
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    label = { Text("リンク") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = body,
                    onValueChange = { body = it },
                    label = { Text("メモ") },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (images.isNotEmpty()) {
                    images.forEach { uri ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            ManualTaskImageThumb(imageUri = uri, modifier = Modifier.weight(1f), height = 72.dp, onClick = {})
                            AppAction("外す", { images = images - uri }, symbol = UiSymbol.Close, compact = true)
                        }
                    }
                }
                if (images.size < ManualTaskImageLimit) {
                    AppAction(
                        text = "写真を追加 (${images.size}/$ManualTaskImageLimit)",
                        onClick = { pickImages.launch(arrayOf("image/*")) },
                        symbol = UiSymbol.Folder,
                    )
                }
                if (!dueValid) {
                    Text("締切日は 2026/5/20、時刻は 9:30 の形で入力してください。", color = colors.danger, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

@Composable
fun DeleteManualTaskDialog(
    task: HubTask,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { AppAction("削除する", onConfirm, tone = ActionTone.CRITICAL) },
        dismissButton = { AppAction("キャンセル", onDismiss) },
        title = { Text("タスクを削除") },
        text = { Text("「${task.title}」を削除します。元に戻せません。") },
    )
}

/**
 * Decodes the photo scaled down to about the shown size; an unreadable photo shows its label
 * instead.
 */
@Composable
fun ManualTaskImageThumb(
    imageUri: String,
    modifier: Modifier = Modifier,
    height: Dp,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    val bitmap = remember(imageUri) {
        runCatching {
            val uri = Uri.parse(imageUri)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val sample = generateSequence(1) { it * 2 }.first { bounds.outWidth / it <= 1024 && bounds.outHeight / it <= 1024 }
            context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            }
        }.getOrNull()
    }
    Box(
        modifier = modifier
            .height(height)
            .clip(InnerCardRadius)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), contentDescription = "写真", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(height))
        } else {
            Text("写真を読み込めません", color = LocalHubTheme.current.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun ManualTaskImagePreviewDialog(imageUri: String, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            ManualTaskImageThumb(imageUri = imageUri, modifier = Modifier.fillMaxWidth(), height = 480.dp, onClick = onDismiss)
            AppAction("閉じる", onDismiss, modifier = Modifier.padding(top = 8.dp))
        }
    }
}
