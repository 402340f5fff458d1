/*
 * Builds a pointer handler that lets a long-pressed shortcut row be dragged vertically and
 * reordered while the finger moves. Drag start stores the row's measured centre and id in shared
 * state, and each drag event adds the vertical delta to that centre before moveDraggedItem checks
 * for crossed neighbours and hands any reordered list to the current change callback. Ending or
 * cancelling clears the dragged id.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Items and the change callback are wrapped in State and read on every drag event, so the
 * installed handler uses the latest list and callback.
 */
internal fun shortcutDragHandler(
    bounds: SnapshotStateMap<String, Rect>,
    item: HomeShortcutLink,
    haptics: HapticFeedback,
    dragCenterY: MutableFloatState,
    draggedId: MutableState<String?>,
    currentItems: State<List<HomeShortcutLink>>,
    currentChange: State<(List<HomeShortcutLink>) -> Unit>
): PointerInputEventHandler = PointerInputEventHandler {
    // If the row has no recorded bounds, the dragged id is not set, so moveDraggedItem finds no
    // match and does nothing.
    detectDragGesturesAfterLongPress(onDragStart = {
        val rect = bounds[item.id] ?: return@detectDragGesturesAfterLongPress
        dragCenterY.floatValue = rect.center.y
        draggedId.value = item.id
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }, onDragEnd = { draggedId.value = null }, onDragCancel = { draggedId.value = null }, onDrag = { change, drag -> change.consume(); dragCenterY.floatValue += drag.y
        moveDraggedItem(currentItems, draggedId, bounds, dragCenterY, currentChange)
    })
}

// Shifts the dragged item past neighbours whose vertical centre it has crossed.
private fun moveDraggedItem(
    currentItems: State<List<HomeShortcutLink>>,
    draggedId: MutableState<String?>,
    itemBounds: SnapshotStateMap<String, Rect>,
    dragCenterY: MutableFloatState,
    currentChange: State<(List<HomeShortcutLink>) -> Unit>
) { val items = currentItems.value; val target = items.indexOfFirst { it.id == draggedId.value }
    if (target == -1) return; var destination = target
    // The dragged centre first walks up past earlier items, then down past later ones, and an item
    // without bounds stops the walk. For example, with centres 50, 150 and 250, dragging item 2's
    // centre to 120 passes 150 but not 50, so the item moves to index 1.
    while (destination > 0 && itemBounds[items[destination - 1].id]?.center?.y?.let { dragCenterY.floatValue < it } == true) destination--
    while (destination < items.lastIndex && itemBounds[items[destination + 1].id]?.center?.y?.let { dragCenterY.floatValue > it } == true) destination++
    if (destination != target) currentChange.value(items.toMutableList().apply { add(destination, removeAt(target)) })
}
