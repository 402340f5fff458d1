/*
 * Builds a course-visibility controller for the current context and reloads it from storage each
 * time the screen resumes. It also provides a button that shows how many courses are hidden and
 * opens a dialog to edit that setting. The dialog reads controller.value and writes changes back
 * through controller.update.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun rememberCourseVisibility(): CourseVisibilityController {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on context, so recompositions reuse one controller, and a new context builds a new
    // store and controller.
    val controller = remember(context) {
        CourseVisibilityController(CourseVisibilityStore(context))
    }
    // When the controller or lifecycle owner changes, the old observer is removed before a new one
    // is added, so reloads never double up.
    DisposableEffect(controller, lifecycleOwner) {
        // Reload the stored visibility whenever the screen resumes.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) controller.reload()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    return controller
}

@Composable
fun CourseVisibilityButton(
    courseNames: List<String>,
    controller: CourseVisibilityController,
    onOpenCourse: (String) -> Unit,
    compact: Boolean = false
) {
    var showDialog by remember { mutableStateOf(false) }
    // Read from controller.value on every recomposition; with 3 hidden courses, the label and
    // description both carry 3.
    val hiddenCount = controller.value.hidden.size
    val description = if (hiddenCount > 0) {
        "\u8868\u793a\u3059\u308b\u79d1\u76ee\uff08\u975e\u8868\u793a $hiddenCount\uff09"
    } else {
        "\u8868\u793a\u3059\u308b\u79d1\u76ee"
    }
    // Compact mode with nothing hidden shows only a 48dp icon whose accessible name comes from the
    // description.
    if (compact && hiddenCount == 0) {
        IconButton(
            onClick = { showDialog = true },
            modifier = Modifier
                .size(48.dp)
                .semantics { contentDescription = description }
        ) { Icon(Icons.Outlined.FilterList, contentDescription = null) }
    } else if (compact) {
        AppAction(
            text = "\u975e\u8868\u793a $hiddenCount",
            onClick = { showDialog = true },
            modifier = Modifier.semantics { contentDescription = description },
            symbol = UiSymbol.Filter
        )
    } else {
        AppAction(description, { showDialog = true }, symbol = UiSymbol.Filter)
    }
    // The flag is remembered but not saved, so an open dialog closes if this button leaves
    // composition.
    if (showDialog) {
        CourseVisibilityDialog(
            courseNames = courseNames,
            visibility = controller.value,
            onChange = controller::update,
            onOpenCourse = onOpenCourse,
            onDismiss = { showDialog = false }
        )
    }
}
