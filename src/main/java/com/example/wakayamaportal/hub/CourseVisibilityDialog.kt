/*
 * Shows a two-dialog Compose screen that splits course names into shown and hidden lists, and
 * groups the hidden ones under text headings. Every change is passed to onChange as a transform of
 * CourseVisibility, and the local update records any thrown message in error, which the main
 * dialog shows above the list. Switching off a shown course hides it at once under the last
 * default group. Tapping 分類 on a hidden course fills selected and group, which opens a second
 * dialog stacked on the first. That dialog's confirm button calls hide with those values and
 * closes only when the update succeeds.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.wakayamaportal.ui.theme.AlertDialog
import com.example.wakayamaportal.ui.theme.Button
import com.example.wakayamaportal.ui.theme.OutlinedButton
import com.example.wakayamaportal.ui.theme.TextButton

/** Total number of courses above which the search field is shown. */
private const val VISIBILITY_SEARCH_THRESHOLD = 8

@Composable
fun CourseVisibilityDialog(
    courseNames: List<String>,
    visibility: CourseVisibility,
    onChange: ((CourseVisibility) -> CourseVisibility) -> Unit,
    onOpenCourse: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Holds the message from the most recent update; every call to update overwrites it, so a
    // later success clears it.
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    // Titles waiting in the classify dialog; the dialog is shown only while this set is non-empty.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Starts at the last default group, and each 分類 tap replaces it with that course's current
    // group.
    var group by remember { mutableStateOf(CourseVisibility.defaultGroups.last()) }
    var groupMenuExpanded by remember { mutableStateOf(false) }
    // Default groups come first, followed by groups already used by hidden entries, and distinct
    // keeps the first copy of each. For example, defaults [A, B] and hidden groups [B, C] give [A,
    // B, C].
    val groups = (CourseVisibility.defaultGroups + visibility.hidden.values.map { it.group }).distinct()
    // Drops blank names and keeps only the first name for each courseVisibilityKey, so equivalent
    // names show once.
    val allCourses = courseNames.filter(String::isNotBlank).distinctBy(::courseVisibilityKey)
    // An empty query matches every name, because contains("") is true.
    val visibleCourses = allCourses.filterNot(visibility::isHidden)
        .filter { it.contains(query, ignoreCase = true) }
        .sorted()
    // Matches the query against either the title or the group. The sorted map keeps the group
    // headings in key order across recompositions.
    val hidden = visibility.hidden.values.filter {
        it.title.contains(query, ignoreCase = true) || it.group.contains(query, ignoreCase = true)
    }.groupBy { it.group }
        .toSortedMap()
    val context = LocalHubTheme.current

    // runCatching turns any exception from onChange into a false result, so a failed save shows
    // the error text and does not crash the dialog.
    fun update(transform: (CourseVisibility) -> CourseVisibility): Boolean {
        val result = runCatching { onChange(transform) }
        error = result.exceptionOrNull()?.message
        return result.isSuccess
    }

    CourseVisibilityDialogFrame(
        title = "表示する科目",
        subtitle = "オフにした科目は、科目一覧と学習ノートに出なくなります。ノートや課題は消えません。",
        onDismissRequest = onDismiss,
        actions = {
            OutlinedButton(onClick = onDismiss) { Text("閉じる") }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Counts totals before the query filter, so the field stays on screen while a query
            // narrows the list. Five shown and four hidden gives 9, which shows it; exactly 8 does
            // not.
            if (allCourses.count { !visibility.isHidden(it) } + visibility.hidden.size > VISIBILITY_SEARCH_THRESHOLD) {
                OutlinedTextField(
                    query,
                    { query = it },
                    Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("科目を検索") },
                )
            }
            error?.let {
                Text("表示設定を保存できませんでした。$it", color = MaterialTheme.colorScheme.error)
            }
            // Caps the list height so that long course lists scroll inside the dialog.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                // This count is after filtering, while the hidden label below uses the unfiltered
                // total.
                item { VisibilitySectionLabel("表示中 ${visibleCourses.size}") }
                if (visibleCourses.isEmpty()) {
                    item {
                        Text(
                            "表示中の科目はありません。",
                            Modifier.padding(vertical = 8.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = context.muted,
                        )
                    }
                }
                // The v-, h- and g- key prefixes keep a course title from colliding with the same
                // string in another section.
                items(visibleCourses, key = { "v-$it" }) { name ->
                    VisibilityRow(
                        title = name,
                        visible = true,
                        onToggle = {
                            update { it.hide(setOf(name), CourseVisibility.defaultGroups.last()) }
                        },
                    )
                }
                // The hidden header appears only when at least one hidden entry matches the query.
                if (hidden.isNotEmpty()) {
                    item { VisibilitySectionLabel("非表示 ${visibility.hidden.size}", Modifier.padding(top = 12.dp)) }
                    // A heading is drawn unless there is exactly one group and it is the last
                    // default group.
                    hidden.forEach { (groupName, courses) ->
                        if (hidden.size > 1 || groupName != CourseVisibility.defaultGroups.last()) {
                            item(key = "g-$groupName") {
                                Text(
                                    groupName,
                                    Modifier.padding(top = 6.dp, bottom = 2.dp),
                                    style = MaterialTheme.typography.labelMedium,
                                    color = context.muted,
                                )
                            }
                        }
                        // Each hidden row offers three actions: toggle to show it, open the course
                        // after this dialog is dismissed, or send it to the classify dialog.
                        items(courses.sortedBy { it.title }, key = { "h-${it.title}" }) { target ->
                            VisibilityRow(
                                title = target.title,
                                visible = false,
                                onToggle = { update { it.show(target.title) } },
                                onOpen = { onDismiss(); onOpenCourse(target.title) },
                                onClassify = { group = target.group; selected = selected + target.title },
                            )
                        }
                    }
                }
            }
        }
    }

    // Clearing selected by cancel, dismissal or a successful hide removes this dialog, while the
    // main dialog stays open.
    if (selected.isNotEmpty()) {
        CourseVisibilityDialogFrame(
            title = "非表示の分類",
            subtitle = "非表示一覧の見出しに使います（例：1年前期）。付けなくても困りません。",
            onDismissRequest = { selected = emptySet() },
            actions = {
                TextButton({ selected = emptySet() }, Modifier.heightIn(min = 48.dp)) { Text("取消") }
                Button(
                    { if (update { it.hide(selected, group) }) selected = emptySet() },
                    Modifier.heightIn(min = 48.dp),
                ) { Text("非表示にする") }
            },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Input is cut to 80 characters on every edit.
                OutlinedTextField(
                    group,
                    { group = it.take(80) },
                    Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("分類（ユーザー独自）") },
                )
                Box {
                    OutlinedButton(
                        onClick = { groupMenuExpanded = true },
                        Modifier.heightIn(min = 48.dp),
                    ) { Text("分類候補") }
                    // Choosing a candidate overwrites the typed group text and closes the menu.
                    DropdownMenu(
                        groupMenuExpanded,
                        { groupMenuExpanded = false },
                    ) {
                        groups.forEach { item ->
                            DropdownMenuItem(
                                text = { Text(item) },
                                onClick = { group = item; groupMenuExpanded = false },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Adds bottom padding after the caller's modifier, so a caller's top padding is kept.
 */
@Composable
private fun VisibilitySectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier.padding(bottom = 2.dp),
        style = MaterialTheme.typography.titleSmall,
        color = LocalHubTheme.current.primary,
    )
}

/**
 * The whole first row is one toggleable target with the switch role, which keeps it at least 48dp
 * tall for touch. The action row appears only when onOpen or onClassify is given.
 */
@Composable
internal fun VisibilityRow(
    title: String,
    visible: Boolean,
    onToggle: () -> Unit,
    onOpen: (() -> Unit)? = null,
    onClassify: (() -> Unit)? = null,
) {
    val context = LocalHubTheme.current
    Column(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .toggleable(visible, role = Role.Switch, onValueChange = { onToggle() }),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Long titles wrap to two lines and then end in an ellipsis; hidden titles use the
            // muted color.
            Text(title, Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis,
                color = if (visible) context.primary else context.muted,
                style = MaterialTheme.typography.bodyMedium)
            // The row handles toggling; the switch only shows the state.
            Switch(visible, onCheckedChange = null)
        }
        // Shown rows pass neither callback, so only hidden rows get the 開く and 分類 buttons.
        if (onOpen != null || onClassify != null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                onOpen?.let {
                    TextButton({ it() }, Modifier.heightIn(min = 48.dp)) { Text("開く") }
                }
                onClassify?.let {
                    TextButton({ it() }, Modifier.heightIn(min = 48.dp)) { Text("分類") }
                }
            }
        }
    }
}

/**
 * Places the actions together in the confirmButton slot and draws the subtitle above the content.
 * No dismiss button is set.
 */
@Composable
private fun CourseVisibilityDialogFrame(
    title: String,
    subtitle: String,
    onDismissRequest: () -> Unit,
    actions: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { actions() }
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(subtitle)
                content()
            }
        },
    )
}

/**
 * Runs the change through onChange and keeps its failure message in errorMessageState; clears the
 * message on success. Returns whether it succeeded.
 */
internal fun courseVisibilityDialogUpdate(
    onChange: (((CourseVisibility) -> CourseVisibility) -> Unit),
    errorMessageState: androidx.compose.runtime.MutableState<String?>,
    transform: (CourseVisibility) -> CourseVisibility,
): Boolean {
    // Same steps as the local update in CourseVisibilityDialog, but it writes to a MutableState
    // passed in by the caller. runCatching catches any Throwable and converts it to a false
    // result.
    val result = runCatching { onChange(transform) }
    // Success stores null here, which clears any earlier message.
    errorMessageState.value = result.exceptionOrNull()?.message
    return result.isSuccess
}
