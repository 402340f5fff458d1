/*
 * Builds the hub's task UI: count tiles used as filters, stacked list rows, a full-screen task
 * detail dialog and a Moodle sync panel. TaskRow holds a saveable flag that a row tap sets to show
 * TaskDetailDialog. Both pass done and important toggles up by task key and keep no task data of
 * their own, so the caller must recompose them with an updated HubTask before any change shows.
 * Styling branches on the theme's isDesk flag: desk mode uses square corners, ink rules and paper
 * fill, while the other mode uses rounded surfaces tinted with semantic colors.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.PelbeNixDialogSystemBars
import com.example.wakayamaportal.ui.theme.deskInk
import com.example.wakayamaportal.ui.theme.deskLine
import com.example.wakayamaportal.ui.theme.deskPaper
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.semantic
import com.example.wakayamaportal.ui.theme.pelbeNixPanel
import com.example.wakayamaportal.ui.theme.pelbeNixShape
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tapping the filter that is already active clears back to ALL, so a second tap on a tile turns
 * its filter off. For example, current X with target X gives ALL, and current ALL with target X
 * gives X.
 */
fun toggleFilter(current: MoodleTaskFilter, target: MoodleTaskFilter): MoodleTaskFilter =
    if (current == target) MoodleTaskFilter.ALL else target

/**
 * Shows a count above a one-line label. The selected flag alone picks the fill, border and text
 * colors, so the caller owns the selection and the click handling.
 */
@Composable
fun TaskCountTile(
    label: String,
    count: Int,
    selected: Boolean,
    symbol: UiSymbol,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalHubTheme.current
    val desk = c.isDesk
    val shape = RoundedCornerShape(if (desk) 6.dp else 10.dp)
    // In desk mode the colors invert when selected: paper-colored text on an ink fill instead of
    // ink text on paper. Outside desk mode, selection switches the text to the semantic info
    // color.
    val contentColor = when {
        desk -> if (selected) deskPaper else deskInk
        selected -> c.semantic.info
        else -> c.primary
    }
    Surface(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 48.dp)
            .semantics {
                this.selected = selected
                contentDescription = "$label $count"
            },
        shape = shape,
        color = when {
            desk && selected -> deskInk
            selected -> c.semantic.infoSoft
            else -> c.surface
        },
        border = when {
            desk -> BorderStroke(deskLine, deskInk)
            selected -> BorderStroke(1.dp, c.semantic.info)
            else -> BorderStroke(1.dp, c.border.copy(alpha = 0.7f))
        },
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                count.toString(),
                fontSize = 18.sp,
                lineHeight = 22.sp,
                fontFamily = MaterialTheme.typography.titleLarge.fontFamily,
                fontWeight = if (desk) FontWeight.Normal else FontWeight.SemiBold,
                color = contentColor,
            )
            // When the tile is not selected the label uses the muted color, so only the count
            // carries the accent color.
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = if (selected) contentColor else c.muted,
            )
        }
    }
}

/**
 * Wraps one item in a vertically stacked group. The first and last flags decide which outer edges
 * get rounding or rules, so neighboring items join into one card. A single item should pass true
 * for both.
 */
@Composable
fun TaskCourseListSurface(
    first: Boolean,
    last: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val c = LocalHubTheme.current
    if (c.isDesk) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .background(deskPaper)
                .drawBehind {
                    // Side rules always; top rule on the first item, bottom rule on the last.
                    val line = deskLine.toPx()
                    // Each rule is drawn inside the item's bounds, at x = 0 and at x = width -
                    // line. Because no rule is drawn between middle items, the stacked group shows
                    // no separators between them.
                    drawRect(deskInk, Offset.Zero, Size(line, size.height))
                    drawRect(deskInk, Offset(size.width - line, 0f), Size(line, size.height))
                    if (first) drawRect(deskInk, Offset.Zero, Size(size.width, line))
                    if (last) drawRect(deskInk, Offset(0f, size.height - line), Size(size.width, line))
                },
        ) {
            content()
        }
    } else {
        // Only the outer corners of the first and last items are rounded at 12dp. Middle items
        // stay square so they butt flush against each other.
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(
                topStart = if (first) 12.dp else 0.dp,
                topEnd = if (first) 12.dp else 0.dp,
                bottomEnd = if (last) 12.dp else 0.dp,
                bottomStart = if (last) 12.dp else 0.dp,
            ),
            color = MaterialTheme.colorScheme.surface,
            content = content,
        )
    }
}

/**
 * A row that holds no state itself. It works out done, overdue and due-soon from the task and the
 * current clock, then shows a check toggle, the title, the due line and a star toggle.
 */
@Composable
fun TaskListRow(
    task: HubTask,
    onDetails: () -> Unit,
    onToggleImportant: (String) -> Unit,
    onToggleDone: (String) -> Unit,
    showDivider: Boolean = true,
    showStatusLabel: Boolean = true,
) {
    val c = LocalHubTheme.current
    val done = task.status == TaskStatus.DONE
    // The clock is read during composition, so the overdue and due-soon status only updates when
    // this row recomposes.
    val now = System.currentTimeMillis()
    val overdue = !done && task.dueAtMillis != null && task.dueAtMillis < now
    // The due-soon window runs from now to now + 604,800,000 ms, which is seven days. Overdue
    // needs due < now and due-soon needs due >= now, so the two never overlap. For example, a due
    // time three days out gives the "7日以内" badge in the caution color, while eight days out gives
    // no badge and the muted color.
    val dueSoon = !done && task.dueAtMillis != null && task.dueAtMillis in now..(now + 7L * 24L * 60L * 60L * 1000L)
    // The badge priority is done, then overdue, then due soon; null means the row shows no status
    // label.
    val badgeText =
        when {
            done -> "完了済み"
            overdue -> "期限切れ"
            dueSoon -> "7日以内"
            else -> null
        }
    val dateColor =
        when {
            done -> c.semantic.positive
            overdue -> c.semantic.critical
            dueSoon -> c.semantic.caution
            else -> c.muted
        }
    // The whole row opens the details. The check box and star handle their own taps, so tapping
    // them does not also open the details.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClickLabel = "タスクの詳細を開く",
                onClick = onDetails,
            ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The outer 48dp box is the touch target and the 23dp shape inside it is only the
            // visual. onValueChange ignores the new value and sends just the task key, so the
            // caller decides the new status.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .toggleable(
                        value = done,
                        role = Role.Checkbox,
                        onValueChange = { onToggleDone(task.key) },
                    )
                    .semantics {
                        // The description names the action a tap will take, not the current state.
                        contentDescription = if (done) "未完了に戻す" else "完了にする"
                    },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(23.dp)
                        .clip(if (c.isDesk) RectangleShape else CircleShape)
                        .background(if (done) c.semantic.positive else Color.Transparent)
                        .border(
                            width = if (c.isDesk) deskLine else 1.5.dp,
                            color = when {
                                done -> c.semantic.positive
                                c.isDesk -> deskInk
                                else -> c.muted.copy(alpha = 0.7f)
                            },
                            shape = if (c.isDesk) RectangleShape else CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    if (done) {
                        AppIcon(UiSymbol.Check, Modifier.size(16.dp), c.onAccent)
                    }
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = displayTaskTitle(task),
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    color = c.primary,
                )
                val course = displayCourseTitle(task)
                // A missing due time shows "期限なし". Otherwise the time is formatted in the
                // formatter's default time zone, so a due time of March 5 at 09:30 shows as "3/5
                // 09:30".
                val dueText = task.dueAtMillis?.let {
                    SimpleDateFormat("M/d HH:mm", Locale.JAPAN).format(Date(it))
                } ?: "期限なし"
                // With showStatusLabel false, the badge text is hidden from the visible line, but
                // the date color still reflects the status.
                val dateLabel =
                    if (showStatusLabel && badgeText != null) "$badgeText $dueText" else dueText
                // The spoken text always includes the badge when there is one, and it uses
                // formatDueMoment instead of the short visible format.
                val accessibleDate =
                    if (badgeText != null) {
                        "$badgeText、期限：${formatDueMoment(task.dueAtMillis)}"
                    } else {
                        "期限：${formatDueMoment(task.dueAtMillis)}"
                    }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // clearAndSetSemantics replaces the visible short date with accessibleDate for
                    // screen readers.
                    Text(
                        dateLabel,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        color = dateColor,
                        maxLines = 1,
                        modifier = Modifier.clearAndSetSemantics { contentDescription = accessibleDate },
                    )
                    // The separator and course name appear only for a non-blank course. weight(1f,
                    // fill = false) lets a long course name shrink and ellipsize while the date
                    // keeps its full width.
                    if (course.isNotBlank()) {
                        Text(
                            "  ·  $course",
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                            color = c.muted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                    }
                }
            }
            // The star also sends only the task key. Its stateDescription announces the current
            // state, while its contentDescription names the action.
            IconToggleButton(
                checked = task.isImportant,
                onCheckedChange = { onToggleImportant(task.key) },
                modifier = Modifier.size(48.dp).semantics(mergeDescendants = false) {
                    contentDescription = if (task.isImportant) "重要を解除" else "重要にする"
                    stateDescription = if (task.isImportant) "重要" else "通常"
                },
            ) {
                AppIcon(
                    UiSymbol.Star,
                    Modifier.size(22.dp),
                    if (task.isImportant) c.semantic.caution else c.muted,
                )
            }
        }
        // The divider starts 48dp in, so it lines up past the check box column instead of running
        // under it.
        if (showDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 48.dp, end = 12.dp),
                color = c.border.copy(alpha = 0.6f),
            )
        }
    }
}

/**
 * Pairs a list row with its detail dialog. The edit and delete callbacks reach only the dialog,
 * never the row.
 */
@Composable
fun TaskRow(
    task: HubTask,
    onOpen: () -> Unit,
    onToggleImportant: (String) -> Unit,
    onToggleDone: (String) -> Unit,
    onEditManualTask: (() -> Unit)? = null,
    onDeleteManualTask: (() -> Unit)? = null,
) {
    // The flag is saved across configuration changes and keyed by task.key, so if a different task
    // comes to occupy this position, its dialog starts closed.
    var showDetails by rememberSaveable(task.key) { mutableStateOf(false) }
    TaskListRow(
        task = task,
        onDetails = { showDetails = true },
        onToggleImportant = onToggleImportant,
        onToggleDone = onToggleDone,
    )
    if (showDetails) {
        TaskDetailDialog(
            task = task,
            onDismiss = { showDetails = false },
            onOpen = onOpen,
            onToggleImportant = onToggleImportant,
            onToggleDone = onToggleDone,
            onEditManualTask = onEditManualTask,
            onDeleteManualTask = onDeleteManualTask,
        )
    }
}

/**
 * A full-screen dialog with a fixed header, a scrolling body and a fixed bottom action bar. All
 * changes go out through the callbacks, and the dialog does not close itself after any of them
 * except Back.
 */
@Composable
fun TaskDetailDialog(
    task: HubTask,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    onToggleImportant: (String) -> Unit,
    onToggleDone: (String) -> Unit,
    onEditManualTask: (() -> Unit)? = null,
    onDeleteManualTask: (() -> Unit)? = null,
) {
    val c = LocalHubTheme.current
    // The image preview is remembered per task key but not saved, so an open preview closes on a
    // configuration change.
    var previewImageUri by remember(task.key) { mutableStateOf<String?>(null) }
    // Turning off the platform default width and decorFitsSystemWindows lets the surface fill the
    // whole screen. systemBarsPadding below then keeps the content clear of the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        PelbeNixDialogSystemBars()
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = c.surfaceTint,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
                    .padding(horizontal = 16.dp),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AppAction("戻る", onDismiss, symbol = UiSymbol.Back)
                    Text(
                        "タスク詳細",
                        color = c.primary,
                        fontSize = 17.sp,
                        lineHeight = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Only this middle column scrolls; weight(1f) gives it whatever height the header
                // and bottom bar leave.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = pelbeNixShape(12),
                        color = MaterialTheme.colorScheme.surface,
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Text(
                                displayTaskTitle(task),
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.SemiBold,
                                color = c.primary,
                            )
                            Text(
                                if (task.status == TaskStatus.DONE) "完了済み" else "未完了",
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                                color = if (task.status == TaskStatus.DONE) c.semantic.positive else c.semantic.info,
                            )
                            MetaRow("期限", formatDueMoment(task.dueAtMillis))
                            if (displayCourseTitle(task).isNotBlank()) MetaRow("科目", displayCourseTitle(task))
                            MetaRow("種別", taskKindDetailLabel(task))
                            AppAction(
                                if (task.isImportant) "重要を解除" else "重要にする",
                                { onToggleImportant(task.key) },
                                symbol = UiSymbol.Star,
                                tone = ActionTone.CAUTION,
                            )
                            if (task.summary.isNotBlank()) {
                                Text("内容", fontSize = 17.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold, color = c.primary)
                                Text(task.summary, fontSize = 14.sp, lineHeight = 20.sp, color = c.primary)
                            }
                            // Images are laid out two per row. For example, three URIs give [a, b]
                            // then [c].
                            task.imageUris.chunked(2).forEach { imageRow ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    imageRow.forEach { uri ->
                                        Column(
                                            modifier = Modifier.weight(1f),
                                        ) {
                                            // Tapping the thumbnail and pressing the button below
                                            // it both set the same preview URI.
                                            ManualTaskImageThumb(
                                                imageUri = uri,
                                                modifier = Modifier.fillMaxWidth(),
                                                height = 120.dp,
                                                onClick = { previewImageUri = uri },
                                            )
                                            AppAction("写真を開く", { previewImageUri = uri }, symbol = UiSymbol.Folder)
                                        }
                                    }
                                    // A lone image in the last row gets a weighted spacer beside
                                    // it, so it keeps half the width instead of stretching across
                                    // the row.
                                    if (imageRow.size == 1) Spacer(Modifier.weight(1f))
                                }
                            }
                            // The course link shows only for manual tasks that have a source URL.
                            // Non-manual tasks reach onOpen through the bottom bar instead.
                            if (task.isManualTask() && task.sourceUrl.isNotBlank()) {
                                AppAction("科目を開く", onOpen, symbol = UiSymbol.Book)
                            }
                            // Delete appears only when a callback is supplied, and it calls that
                            // callback directly. Closing the dialog afterwards is up to the
                            // caller.
                            if (onDeleteManualTask != null) {
                                TextButton(
                                    onClick = onDeleteManualTask,
                                    modifier = Modifier.heightIn(min = 48.dp),
                                    colors = dangerTextButtonColors(),
                                ) {
                                    AppIcon(
                                        UiSymbol.Trash,
                                        Modifier.size(20.dp),
                                        c.danger,
                                    )
                                    Text(
                                        "削除",
                                        modifier = Modifier.padding(start = 8.dp),
                                        fontSize = 16.sp,
                                        lineHeight = 22.sp,
                                    )
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
                // The bottom bar aligns its actions to the end and wraps them onto a new line when
                // the width runs short.
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp, bottom = 8.dp)
                        .pelbeNixPanel(radius = 12.dp)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The done toggle's label and tone follow the current status. Like the row's
                    // check box, it sends only the task key.
                    AppAction(
                        if (task.status == TaskStatus.DONE) "未完了に戻す" else "完了にする",
                        { onToggleDone(task.key) },
                        symbol = UiSymbol.Check,
                        tone = if (task.status == TaskStatus.DONE) ActionTone.INFO else ActionTone.POSITIVE,
                    )
                    // Edit takes precedence over the Moodle link. A manual task with no edit
                    // callback gets neither primary action.
                    if (onEditManualTask != null) {
                        AppAction("編集", onEditManualTask, symbol = UiSymbol.Edit, primary = true)
                    } else if (!task.isManualTask()) {
                        AppAction("Moodleで開く", onOpen, symbol = UiSymbol.Link, primary = true)
                    }
                }
            }
        }
    }
    // The preview is composed after the outer dialog, so it opens as its own window on top.
    // Dismissing it clears the URI.
    previewImageUri?.let { uri ->
        ManualTaskImagePreviewDialog(imageUri = uri, onDismiss = { previewImageUri = null })
    }
}

/**
 * The sync and open buttons show whether or not Moodle is configured. The text below shows the
 * last sync time when configured, and setup guidance otherwise. A null lastSyncAtMillis is passed
 * through to formatSyncMoment unchanged.
 */
@Composable
fun MoodleControlPanel(configured: Boolean, lastSyncAtMillis: Long?, onOpenMoodle: () -> Unit, onSyncMoodle: () -> Unit) {
    val c = LocalHubTheme.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .pelbeNixPanel(radius = 12.dp)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppAction("Moodle同期", onSyncMoodle, symbol = UiSymbol.Refresh)
            AppAction("Moodleを開く", onOpenMoodle, symbol = UiSymbol.Link)
        }
        Text(
            if (configured) "最終同期：${formatSyncMoment(lastSyncAtMillis)}" else "課題の同期は「その他」→「同期・通学」でMoodleカレンダーURLを設定できます。",
            fontSize = 12.sp,
            lineHeight = 18.sp,
            color = c.muted,
        )
    }
}
