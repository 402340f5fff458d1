package com.example.wakayamaportal.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 小テスト補助画面の文言。
 */

val quizHelperTitle: @Composable () -> Unit = { Text("小テスト補助") }
/**
 * The RowScope receiver matches a Button's content slot, so these labels are passed there
 * directly.
 */
val backButtonLabel: @Composable RowScope.() -> Unit = { Text("戻る") }
val questionSectionTitle: @Composable () -> Unit = { Text("問題文・質問") }
val findEvidenceButtonLabel: @Composable RowScope.() -> Unit = { Text("選んだノートから根拠を探す") }
val askAiButtonLabel: @Composable RowScope.() -> Unit = { Text("AIに質問する") }
val createQuizButtonLabel: @Composable RowScope.() -> Unit = { Text("選んだノートから小テストを作る") }
val copyButtonLabel: @Composable RowScope.() -> Unit = { Text("コピー") }

/**
 * There is no RowScope receiver here, so this text suits non-button slots.
 */
val closeQuizConfirmText: @Composable () -> Unit =
    { Text("小テスト補助を閉じますか？") }
val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("閉じる") }
val returnToScreenButtonLabel: @Composable RowScope.() -> Unit = { Text("画面に戻る") }
