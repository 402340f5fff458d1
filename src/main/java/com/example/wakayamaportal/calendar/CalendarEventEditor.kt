/*
 * Shows a dialog for adding or editing a calendar event in which the date, the times and the
 * repeat end come only from the platform date and time pickers, never from typed text. Each value
 * is kept as an ISO string in saveable state keyed by the event id. On every recomposition those
 * strings are parsed leniently so the dialog can show them. On save they are parsed strictly into
 * a CalendarEventDraft, which validateManualDraft checks before onSave receives it along with a
 * scope. pickDate and pickTime convert between java.time values and the dialogs' callback fields,
 * and PickerFieldRow and Field supply the shared row and text-field layouts.
 */
package com.example.wakayamaportal.calendar

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.AlertDialog
import com.example.wakayamaportal.ui.theme.Button
import com.example.wakayamaportal.ui.theme.OutlinedButton
import com.example.wakayamaportal.ui.theme.TextButton
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * Used only for display. The state strings are written with toString in ISO form and parsed with
 * LocalDate.parse, so this pattern is never used for parsing.
 */
private val EditorDateFormat = DateTimeFormatter.ofPattern("yyyy年M月d日（E）", Locale.JAPAN)
private val EditorTimeFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.JAPAN)

/**
 * OS標準の日付・時刻ダイアログで自由入力を避けたイベント作成・変更画面。
 */
@Composable
fun CalendarEventEditor(
    event: CalendarEvent?,
    selected: LocalDate,
    enabled: Boolean,
    saveError: String?,
    onDismiss: () -> Unit,
    onSave: (CalendarEventDraft, CalendarScope) -> Unit
) {
    // Captured here because pickDate and pickTime need a Context to build the platform dialogs
    // from inside click callbacks.
    val context = LocalContext.current
    // 編集対象が変わると状態を再作成し、編集中の下書きが別イベントへ混入しないようにする。
    var title by rememberSaveable(event?.id) { mutableStateOf(event?.title.orEmpty()) }
    // Also keyed by selected, so a change of selected day recreates this value. It then resets to
    // event.date when editing, or to selected when creating.
    var dateText by rememberSaveable(event?.id, selected) { mutableStateOf((event?.date ?: selected).toString()) }
    var startText by rememberSaveable(event?.id) { mutableStateOf(event?.startTime?.toString().orEmpty()) }
    var endText by rememberSaveable(event?.id) { mutableStateOf(event?.endTime?.toString().orEmpty()) }
    var location by rememberSaveable(event?.id) { mutableStateOf(event?.location.orEmpty()) }
    var description by rememberSaveable(event?.id) { mutableStateOf(event?.description.orEmpty()) }
    // Always starts empty, even when editing an event, because the repeat-end row only appears
    // when event is null.
    var repeatEndText by rememberSaveable(event?.id) { mutableStateOf("") }
    // False maps to CalendarScope.THIS_OCCURRENCE on save, so applying to future occurrences must
    // be chosen explicitly.
    var applyToFuture by rememberSaveable(event?.id) { mutableStateOf(false) }
    // Holds this dialog's own validation message. It is cleared whenever a picker returns or a
    // clear button is pressed.
    var error by rememberSaveable(event?.id) { mutableStateOf<String?>(null) }
    // True when creating, because a null canOverride is not true, and for events whose canOverride
    // is false. Overridable events hide the title, place and memo fields.
    val personal = event?.canOverride != true
    // A lenient parse for display only. If dateText cannot be parsed, the selected day is shown
    // instead, while saving still parses strictly and reports the error.
    val baseDate = runCatching { LocalDate.parse(dateText) }.getOrDefault(selected)
    // A blank or unparseable string becomes null, which the UI treats as all-day. For example, ""
    // gives null and "09:30" gives 09:30.
    val startTime = startText.ifBlank { null }?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
    val endTime = endText.ifBlank { null }?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
    val repeatEnd = repeatEndText.ifBlank { null }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (event == null) "個人の予定を追加" else if (personal) "個人予定を編集" else "個人の日程を変更") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                (error ?: saveError)?.let {
                    // The local error takes precedence over saveError, so a fresh validation
                    // message hides an older save failure passed in by the caller.
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // 入力済みの場所・説明などが小化面でも消えないようにするが、端末高さを超えないよう制限する。
                Column(
                    Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // When the field is hidden, title keeps the event's own title and is still
                    // passed unchanged into the draft.
                    if (personal) Field("予定名", title, enabled, true) { title = it }
                    PickerFieldRow(
                        label = "日付",
                        value = baseDate.format(EditorDateFormat),
                        actionLabel = "変更",
                        enabled = enabled,
                        onAction = {
                            pickDate(context, baseDate) {
                                // toString produces the yyyy-MM-dd form that LocalDate.parse reads
                                // back, both for baseDate and on save.
                                dateText = it.toString()
                                error = null
                            }
                        }
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            "時刻",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // With no start time set, the picker opens at 09:00.
                            OutlinedButton(
                                onClick = {
                                    pickTime(context, startTime ?: LocalTime.of(9, 0)) { picked ->
                                        startText = picked.toString()
                                        // Clears any earlier message so a corrected time does not
                                        // keep showing an old error.
                                        error = null
                                    }
                                },
                                // Android Accessibflity最小タッチ目標
                                modifier = Modifier.heightIn(min = 48.dp),
                                enabled = enabled
                            ) {
                                Text(if (startTime == null) "開始時刻を選ぶ" else "開始 ${startTime.format(EditorTimeFormat)}")
                            }
                            // The end picker opens at the existing end, else one hour after start,
                            // else 10:00. If no start is set, start becomes one hour before the
                            // picked end. For example, picking 14:00 with no start stores start
                            // 13:00 and end 14:00.
                            OutlinedButton(
                                onClick = {
                                    val baseTime = endTime ?: startTime?.plusHours(1) ?: LocalTime.of(10, 0)
                                    pickTime(context, baseTime) { picked ->
                                        if (startTime == null) startText = picked.minusHours(1).toString()
                                        endText = picked.toString()
                                        error = null
                                    }
                                },
                                // Android Accessibflity最小タッチ目標
                                modifier = Modifier.heightIn(min = 48.dp),
                                enabled = enabled
                            ) {
                                Text(if (endTime == null) "終了時刻（任意）" else "終了 ${endTime.format(EditorTimeFormat)}")
                            }
                            // Shown only while a time is set. It clears both times together, which
                            // turns the event back into an all-day event.
                            if (startTime != null || endTime != null) {
                                TextButton(
                                    onClick = {
                                        startText = ""
                                        endText = ""
                                        error = null
                                    },
                                    modifier = Modifier.heightIn(min = 48.dp),
                                    enabled = enabled
                                ) { Text("クリア") }
                            }
                        }
                        // Depends only on the start time. The end picker always fills in a start,
                        // so in practice an end never exists here without a start.
                        if (startTime == null) {
                            // 時刻なし予定は終日予定に正規化されるため、UIでも意図した保存結果を明示する。
                            Text(
                                "終日の予定として保存します",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // Location and memo are editable only for personal events. For other events
                    // the existing values pass through into the draft untouched.
                    if (personal) {
                        Field("場所", location, enabled, true) { location = it }
                        Field("メモ", description, enabled, false) { description = it }
                    }
                    // Weekly repetition is only offered when creating; edits never change
                    // repeatUntil.
                    if (event == null) {
                        // A null or unparseable repeat end is shown as "繰り返さない", and the stored
                        // text is then treated as no repetition.
                        val repeatValue = repeatEnd?.format(EditorDateFormat) ?: "繰り返さない"
                        // The picker opens at the current repeat end, or four weeks after the
                        // event date. For example, for an event on a Monday it opens four Mondays
                        // later.
                        PickerFieldRow(
                            label = "毎週繰り返す終了日（任意）",
                            value = repeatValue,
                            actionLabel = if (repeatEnd == null) "選ぶ" else "変更",
                            enabled = enabled,
                            onAction = {
                                pickDate(context, repeatEnd ?: baseDate.plusWeeks(4)) {
                                    repeatEndText = it.toString()
                                    error = null
                                }
                            },
                            onClear = if (repeatEnd != null) {
                                {
                                    // The clear action is passed only while a repeat end exists,
                                    // so PickerFieldRow hides the clear button otherwise.
                                    repeatEndText = ""
                                    error = null
                                }
                            } else null
                        )
                    }
                    // Shown only for events that report canApplyToFuture. Otherwise applyToFuture
                    // stays false and the save uses THIS_OCCURRENCE.
                    if (event?.canApplyToFuture == true) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                // 比較的長い文言を含むため、折り返しても指で確実に押せる高さを確保する。
                                .heightIn(min = 48.dp)
                                .toggleable(
                                    value = applyToFuture,
                                    enabled = enabled,
                                    role = Role.Checkbox,
                                    onValueChange = { applyToFuture = it }
                                ),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onCheckedChange is null so the checkbox does not handle clicks
                            // itself. The toggleable Row handles every tap, which keeps it from
                            // toggling twice.
                            Checkbox(
                                checked = applyToFuture,
                                onCheckedChange = null,
                                enabled = enabled
                            )
                            Text("この回以降の同じ繰り返しにも適用", style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    // Non-personal edits are saved as personal overrides, and this text tells the
                    // user the source data stays as it is.
                    if (!personal) {
                        Text(
                            "大学の元データは変更しません。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    runCatching {
                        // Reparses the raw strings strictly instead of reusing the lenient values
                        // above, so a bad string raises DateTimeParseException inside runCatching.
                        // kind keeps the event's kind for personal events and is always PERSONAL
                        // for overrides.
                        val draft = CalendarEventDraft(
                            title = title,
                            date = LocalDate.parse(dateText),
                            startTime = startText.ifBlank { null }?.let { LocalTime.parse(it) },
                            endTime = endText.ifBlank { null }?.let { LocalTime.parse(it) },
                            kind = if (personal) event?.kind ?: CalendarKind.PERSONAL else CalendarKind.PERSONAL,
                            location = location,
                            description = description,
                            repeatUntil = repeatEndText.ifBlank { null }?.let { LocalDate.parse(it) }
                        )
                        // Any exception thrown here is caught by runCatching, and its message
                        // becomes the error shown at the top of the dialog.
                        validateManualDraft(draft)
                        draft
                    }.onSuccess { draft ->
                        error = null
                        // Passes THIS_AND_FUTURE only when the checkbox was ticked. The dialog
                        // does not close itself; closing is left to the caller.
                        onSave(draft, if (applyToFuture) CalendarScope.THIS_AND_FUTURE else CalendarScope.THIS_OCCURRENCE)
                    }.onFailure {
                        // Parse failures get a fixed date-and-time message. Other exceptions show
                        // their own message, or a generic one when the message is null.
                        error = if (it is DateTimeParseException) "日付・時刻を確認してください。"
                        else it.message ?: "入力内容を確認してください。"
                    }
                },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = enabled
            ) {
                // The button is disabled together with the fields whenever enabled is false.
                Text("保存")
            }
        },
        dismissButton = {
            // キャンセルも48dp以上の高さを明示し、タップ範囲を確保する。
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.heightIn(min = 48.dp)
            ) { Text("キャンセル") }
        }
    )
}

/**
 * DatePickerDialog uses zero-based months, so one is subtracted going in and added coming out. For
 * example, March goes in as 2 and comes back as 2 + 1 = 3.
 */
private fun pickDate(context: Context, date: LocalDate, onPicked: (LocalDate) -> Unit) {
    DatePickerDialog(
        context,
        { _, year, month, day -> onPicked(LocalDate.of(year, month + 1, day)) },
        date.year,
        date.monthValue - 1,
        date.dayOfMonth
    ).show()
}

/**
 * Opens in 24-hour mode. The result has no seconds, so toString gives the HH:mm text that
 * LocalTime.parse reads back.
 */
private fun pickTime(context: Context, time: LocalTime, onPicked: (LocalTime) -> Unit) {
    TimePickerDialog(
        context,
        { _, hour, minute -> onPicked(LocalTime.of(hour, minute)) },
        time.hour,
        time.minute,
        true
    ).show()
}

/**
 * Shows a label above a value, an action button and an optional clear button. FlowRow wraps the
 * buttons below the value when the width is too narrow for one line.
 */
@Composable
private fun PickerFieldRow(
    label: String,
    value: String,
    actionLabel: String,
    enabled: Boolean,
    onAction: () -> Unit,
    onClear: (() -> Unit)? = null
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
        // itemVerticalAlignment centres the text against the 48dp-high buttons when they share a
        // line.
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically
        ) {
            Text(value, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(end = 4.dp))
            OutlinedButton(
                onClick = onAction,
                // Android Accessibflity最小タッチ目標
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = enabled
            ) { Text(actionLabel) }
            if (onClear != null) {
                TextButton(
                    onClick = onClear,
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = enabled
                ) { Text("クリア") }
            }
        }
    }
}

/**
 * Single-line fields show one line and move focus with the Next IME action. Multi-line fields grow
 * from two to four lines and keep the default IME action, so Enter adds a line break.
 */
@Composable
private fun Field(
    label: String,
    value: String,
    enabled: Boolean,
    singleLine: Boolean,
    onChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(imeAction = if (singleLine) ImeAction.Next else ImeAction.Default),
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else 4,
        minLines = if (singleLine) 1 else 2
    )
}
