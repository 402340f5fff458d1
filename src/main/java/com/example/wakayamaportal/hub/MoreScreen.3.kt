package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun restoreButton(
    target: RestoreTarget,
    scope: CoroutineScope,
    context: Context,
    updater: () -> Unit,
    restoring: MutableState<Boolean>,
    target0: MutableState<RestoreTarget?>,
    hasSeenMessages: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    textToShow: MutableState<String>,
    toEdit: MutableState<Boolean>,
) {
    // Keyed only on the plain arguments, so the MutableState holders are captured at first
    // composition and reused until one of those keys changes.
    val restore = remember(target, scope, context, updater) {
        { restoreAction(target, scope, target0, restoring, hasSeenMessages, pending, context, updater, textToShow, toEdit) }
    }
    AppAction("復元する", restore, primary = true, enabled = !isRestoreOpen(restoring))
}

@Composable
fun cancelButton(
    expanded: MutableState<Boolean>,
    visible: MutableState<Boolean>,
) {
    // Remembered with no keys, so the lambda is built once and keeps the first expanded and
    // visible holders passed in.
    val action = remember { {
        setExpanded(expanded, false)
        setVisible(visible, false)
    } }
    AppAction("キャンセル", action)
}

private fun restoreAction(
    target: RestoreTarget,
    scope: CoroutineScope,
    target0: MutableState<RestoreTarget?>,
    restoring: MutableState<Boolean>,
    hasSeenMessages: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    context: Context,
    updater: () -> Unit,
    textToShow: MutableState<String>,
    toEdit: MutableState<Boolean>,
) {
    // These state changes run synchronously, before launch, so they take effect before any
    // coroutine work runs.
    setRestoreTarget(target0, null)
    setRestoring(restoring, true)
    setConfirmed(hasSeenMessages, false)
    scope.launch { restoreCoroutine(pending, context, updater, target, textToShow, toEdit, hasSeenMessages, restoring) }
}

private fun getIndex(state: MutableState<Int>): Int {
    return state.value
}

private fun setIndex(state: MutableState<Int>, i: Int) {
    state.value = i
}
