/*
 * Holds fixed Japanese text labels as composable lambdas inside one object, so each lambda is
 * created once and every caller reuses the same instance across recompositions. Lambdas with a
 * RowScope receiver fit Material3 button content slots.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CourseVisibilityDialogSingletons {

    val selectFromSuggestedCategories: @Composable RowScope.() -> Unit = {

        Text(text = "用意された分類から選ぶ")

    }

    val searchCourseLabel: @Composable () -> Unit = {

        Text("科目を検索")

    }

    val categoryButtonLabel: @Composable RowScope.() -> Unit = {

        Text(text = "分類")

    }

    val openButtonLabel: @Composable RowScope.() -> Unit = {

        Text(text = "開く")

    }

    val cancelButtonLabel: @Composable RowScope.() -> Unit = {

        Text(text = "キャンセル")

    }

    val saveButtonLabel: @Composable RowScope.() -> Unit = {

        Text(text = "保存")

    }

    val categoryNameHint: @Composable () -> Unit = {

        Text(text = "分類名（例：1年前期）")

    }

    val completeButtonLabel: @Composable RowScope.() -> Unit = {

        Text(text = "完了")

    }
}
