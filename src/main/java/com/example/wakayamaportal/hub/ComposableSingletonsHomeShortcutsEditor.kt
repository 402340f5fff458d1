/*
 * Holds the editor's fixed label texts as top-level composable lambdas, each built once and reused
 * on every recomposition. Those with a RowScope receiver fit row-scoped content slots, and the
 * rest take no receiver.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// 編集ボタン
val editText: @Composable RowScope.() -> Unit = { 
    Text("編集") 
}

/**
 * Has no receiver, so it fits slots that take a plain composable lambda.
 */
val usageHintText: @Composable () -> Unit = { 
    Text("よく使う機能を編集") 
}

// 機能追加ボタン
val addFeatureText: @Composable RowScope.() -> Unit = { 
    Text("＋ 機能を追加") 
}

val linkNameLabelText: @Composable () -> Unit = { 
    Text("追加するリンクの表示名") 
}

val webUrlLabelText: @Composable () -> Unit = { 
    Text("Web URL（https://…）") 
}

// リンク追加ボタン
val addLinkText: @Composable RowScope.() -> Unit = { 
    Text("リンクを追加") 
}

// リセットボタン
val resetText: @Composable RowScope.() -> Unit = { 
    Text("初期配置に戻す") 
}

// 保存ボタン
val saveText: @Composable RowScope.() -> Unit = { 
    Text("保存") 
}

// キャンセルボタン
val cancelText: @Composable RowScope.() -> Unit = { 
    Text("キャンセル") 
}

val displayNameLabelText: @Composable () -> Unit = { 
    Text("表示名") 
}

/**
 * Shows the same text as webUrlLabelText but is a separate lambda, so changing one leaves the
 * other as is.
 */
val webUrlFieldText: @Composable () -> Unit = { 
    Text("Web URL（https://…）") 
}

// 閉じるボタン
val closeEditorText: @Composable RowScope.() -> Unit = { 
    Text("編集欄を閉じる") 
}
