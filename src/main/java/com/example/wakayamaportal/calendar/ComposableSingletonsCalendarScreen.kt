/*
 * Keeps the calendar screen's fixed Japanese labels as composable lambdas in one object, created
 * once and reused. Nine take a RowScope receiver to fit row-based content slots, and two take
 * none.
 */
package com.example.wakayamaportal.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ComposableSingletonsCalendarScreen {
    internal val `lambda$-1411402678`: @Composable RowScope.() -> Unit =
         { Text("今日") }
    /**
     * The "undo the last change" label uses fillMaxWidth, so the text spans the full width its row
     * offers.
     */
    internal val `lambda$655367019`: @Composable RowScope.() -> Unit =
         { Text("直前の変更を取り消す", modifier = Modifier.fillMaxWidth()) }
    /**
     * This lambda and the next have no receiver, so they fit slots that are not rows.
     */
    internal val `lambda$598695252`: @Composable () -> Unit =
         { Text("個人予定を削除") }
    internal val `lambda$1748527539`: @Composable () -> Unit =
         { Text("この回の予定を削除します。削除一覧から復元できます。") }
    /**
     * The delete label takes the error color from MaterialTheme at composition.
     */
    internal val `lambda$994725757`: @Composable RowScope.() -> Unit =
         { Text("削除", color = MaterialTheme.colorScheme.error) }
    internal val `lambda$-1000576965`: @Composable RowScope.() -> Unit =
         { Text("キャンセル") }
    internal val `lambda$-953568931`: @Composable RowScope.() -> Unit =
         { Text("編集") }
    internal val `lambda$-92693754`: @Composable RowScope.() -> Unit =
         { Text("削除") }
    internal val `lambda$-1867922392`: @Composable RowScope.() -> Unit =
         { Text("個人の日程を変更") }
    internal val `lambda$-70471929`: @Composable RowScope.() -> Unit =
         { Text("この予定を非表示") }
    internal val `lambda$-1022616700`: @Composable RowScope.() -> Unit =
         { Text("大学の予定に戻す") }
}
