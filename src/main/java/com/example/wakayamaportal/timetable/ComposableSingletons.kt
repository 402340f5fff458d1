/*
 * Holds fixed composable lambdas for the subject details UI: an empty block, two Text titles, and
 * three RowScope button labels for cancel, done, and resetting the subject color to automatic.
 */
package com.example.wakayamaportal.timetable

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    // Static composable lambdas used by the subject details UI.
    object SubjectDetails {
        /**
         * Renders nothing, for places where a composable slot must still be filled.
         */
        val emptyContent: @Composable () -> Unit = {
        }

        val cancelLabel: @Composable RowScope.() -> Unit = {
            Text("キャンセル")
        }

        val colorTargetTitle: @Composable () -> Unit = {
            Text("色を変更する科目")
        }

        val doneLabel: @Composable RowScope.() -> Unit = {
            Text("完了")
        }

        val subjectColorTitle: @Composable () -> Unit = {
            Text("科目の色")
        }

        val resetColorLabel: @Composable RowScope.() -> Unit = {
            Text("科目色を自動に戻す")
        }
    }
}
