/*
 * Shows a modal bottom sheet for narrowing a task list by free text and by course, plus a toolbar
 * that opens it and shows the active filters. The caller owns the task query and the selected
 * course: both composables only display them and report changes through callbacks. The sheet keeps
 * one piece of local state, a saveable filter text for the course list. Course names are matched
 * and compared only after both sides pass through taskSearchKey. The toolbar's onOpen callback is
 * how the caller brings the sheet up, and the sheet's onDismiss is how it goes away.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.ui.theme.ModalBottomSheet
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.pelbeNixShape

/**
 * Renders the search sheet. query and selectedCourse are echoed back from the caller, so an edit
 * shows up here only after the caller passes the new value in again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskSearchSheet(
    query: String,
    onQuery: (String) -> Unit,
    selectedCourse: String?,
    onCourse: (String?) -> Unit,
    courseNames: List<String>,
    onDismiss: () -> Unit,
    resultCount: Int? = null
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Narrows only the visible course list and is never reported to the caller; rememberSaveable
    // keeps it across activity recreation.
    var courseQuery by rememberSaveable { mutableStateOf("") }
    val courseListState = rememberLazyListState()
    // Recomputed only when courseNames or courseQuery change. An empty key shows every name;
    // otherwise names whose key contains the query key are kept in their original order.
    val visibleCourses = remember(courseNames, courseQuery) {
        val key = taskSearchKey(courseQuery)
        if (key.isEmpty()) {
            courseNames
        } else {
            courseNames.filter { name -> taskSearchKey(name).contains(key) }
        }
    }
    // Caps the sheet at 88% of screen height, for example 704dp on an 800dp-tall screen.
    val maxSheetHeight = (LocalConfiguration.current.screenHeightDp * 0.88f).dp
    // Consumes leftover upward scroll and fling at the end of the list so the sheet does not react to it.
    val keepListInsideSheet = remember {
        object : NestedScrollConnection {
            /**
             * Only a negative vertical remainder is claimed. Horizontal leftovers and positive y
             * return zero consumed, so they still reach the parent sheet.
             */
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset = if (available.y < 0f) Offset(0f, available.y) else Offset.Zero

            /**
             * Applies the same split to fling velocity, so a fast upward throw past the list end
             * is absorbed here too.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity =
                if (available.y < 0f) Velocity(0f, available.y) else Velocity.Zero
        }
    }

    // Skipping the partial state makes the sheet open straight to full expansion.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Used only by the results button. A swipe or scrim dismissal goes directly to onDismiss
    // without clearing focus or hiding the keyboard.
    fun closeTaskSearch() {
        focusManager.clearFocus()
        keyboardController?.hide()
        onDismiss()
    }

    // Insets are zeroed here because the content column applies IME and navigation bar padding
    // itself.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) }
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = maxSheetHeight)
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 12.dp)
        ) {
            Text("タスクを検索", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(
                "現在の表示条件の中で絞り込みます。",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))

            // Edits go straight to the caller through onQuery with no local copy.
            AppSearchField(
                query = query,
                onQueryChange = onQuery,
                placeholder = "タスク名・科目名を検索",
                modifier = Modifier.fillMaxWidth().testTag("task-search")
            )

            Spacer(Modifier.height(8.dp))
            // Typing here filters the rows below but never changes selectedCourse.
            AppSearchField(
                query = courseQuery,
                onQueryChange = { courseQuery = it },
                placeholder = "科目リスト内を検索",
                modifier = Modifier.fillMaxWidth().testTag("task-course-search")
            )

            Spacer(Modifier.height(8.dp))
            // weight with fill = false lets the list shrink to stay under the height cap without
            // stretching past its content.
            LazyColumn(
                Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .nestedScroll(keepListInsideSheet)
                    .testTag("task-course-list"),
                state = courseListState,
                contentPadding = PaddingValues(bottom = 8.dp)
            ) {
                // Always the first row, whatever the filter. It counts as selected exactly when
                // selectedCourse is null, and choosing it reports null.
                item(key = "all-courses") {
                    TaskCourseChoice(
                        label = "すべての科目",
                        isSelected = selectedCourse == null,
                        onClick = { onCourse(null) }
                    )
                }

                // The key joins the search key and the raw name. Selection is compared by
                // taskSearchKey rather than raw equality, so every listed name whose key equals
                // the selected course's key is highlighted.
                items(
                    visibleCourses,
                    key = { name -> "course:${taskSearchKey(name)}:$name" }
                ) { name ->
                    TaskCourseChoice(
                        label = name,
                        isSelected = selectedCourse != null &&
                            taskSearchKey(selectedCourse) == taskSearchKey(name),
                        onClick = { onCourse(name) }
                    )
                }

                // Shown below the all-courses row when the filter matches nothing or courseNames
                // is empty.
                if (visibleCourses.isEmpty()) {
                    item(key = "empty-courses") {
                        Text(
                            text = "一致する科目がありません",
                            modifier = Modifier.padding(vertical = 14.dp),
                            color = LocalHubTheme.current.muted,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }

            Spacer(Modifier.height(4.dp))
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Also counts the local course filter, so the clear button stays enabled when only
                // courseQuery holds text.
                val hasInput = query.isNotBlank() || selectedCourse != null || courseQuery.isNotBlank()
                // Resets the caller's query and course as well as the local list filter.
                AppAction("条件をクリア", {
                    onQuery("")
                    onCourse(null)
                    courseQuery = ""
                }, enabled = hasInput)
                // A non-null count is put into the label, for example 12 gives "結果を見る（12件）"; null
                // shows the plain label.
                AppAction(
                    resultCount?.let { "結果を見る（${it}件）" } ?: "結果を見る",
                    ::closeTaskSearch,
                    primary = true
                )
            }
        }
    }
}

/**
 * Draws one full-width course row, at least 48dp tall. The selected state is exposed to
 * accessibility services through semantics, and it is also shown with the soft accent background
 * and a check icon.
 */
@Composable
private fun TaskCourseChoice(
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .semantics { this.selected = isSelected },
        shape = pelbeNixShape(12),
        colors = ButtonDefaults.textButtonColors(
            containerColor = if (isSelected) LocalHubTheme.current.accentSoft else Color.Transparent,
            contentColor = LocalHubTheme.current.primaryDeep
        )
    ) {
        // weight(1f) takes up the remaining width so the check icon sits at the row's end.
        Text(
            label,
            modifier = Modifier.weight(1f),
            fontSize = 16.sp,
            textAlign = TextAlign.Start
        )
        if (isSelected) {
            AppIcon(
                symbol = UiSymbol.Check,
                modifier = Modifier.padding(start = 8.dp).size(20.dp)
            )
        }
    }
}

/**
 * Shows a button that opens the sheet, the count, and a removable chip for each active filter.
 * Tapping anywhere on a chip calls its clear callback.
 */
@Composable
fun TaskSearchToolbar(
    query: String,
    course: String?,
    count: Int,
    onOpen: () -> Unit,
    onClearQuery: () -> Unit,
    onClearCourse: () -> Unit
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = onOpen,
                modifier = Modifier.heightIn(min = 48.dp),
                colors = seasideTextButtonColors()
            ) { Text("タスクを検索") }

            // Displays count exactly as passed in; nothing here derives it from query or course.
            Text(
                "${count}件",
                color = LocalHubTheme.current.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Shown only while a course is selected, regardless of the text query.
        if (course != null) {
            TextButton(
                onClick = onClearCourse,
                modifier = Modifier.heightIn(min = 48.dp),
                colors = seasideTextButtonColors()
            ) {
                // fill = false with ellipsis lets a long course name shrink while keeping the
                // close icon visible.
                Text(
                    "科目：$course",
                    modifier = Modifier.weight(1f, fill = false),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 14.sp
                )
                AppIcon(
                    symbol = UiSymbol.Close,
                    modifier = Modifier.padding(start = 8.dp).size(18.dp)
                )
            }
        }

        // A blank query, including whitespace-only, hides this chip.
        if (query.isNotBlank()) {
            TextButton(
                onClick = onClearQuery,
                modifier = Modifier.heightIn(min = 48.dp),
                colors = seasideTextButtonColors()
            ) {
                Text(
                    "検索：$query",
                    modifier = Modifier.weight(1f, fill = false),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 14.sp
                )
                AppIcon(
                    symbol = UiSymbol.Close,
                    modifier = Modifier.padding(start = 8.dp).size(18.dp)
                )
            }
        }
    }
}
