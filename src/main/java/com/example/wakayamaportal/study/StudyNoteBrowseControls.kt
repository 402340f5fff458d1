package com.example.wakayamaportal.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * ノート一覧の絞り込み操作の文言。
 */

val resetFiltersButtonLabel: @Composable RowScope.() -> Unit = { Text("条件をリセット") }         // 絞り込み解除ボタン
