/*
 * Holds the calendar event editor's four fixed Japanese text labels as composable lambdas inside
 * one object, so each label is created once and the same instance is reused wherever it is passed.
 */
package com.example.wakayamaportal.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCalendarEventEditor {
    internal val `lambda$1616028951`: @Composable RowScope.() -> Unit =
         { Text("終日にする") }
    internal val `lambda$-1090226165`: @Composable RowScope.() -> Unit =
         { Text("保存") }
    internal val `lambda$1991240668`: @Composable RowScope.() -> Unit =
         { Text("キャンセル") }
    internal val `lambda$-780422338`: @Composable RowScope.() -> Unit =
         { Text("解除") }
}
