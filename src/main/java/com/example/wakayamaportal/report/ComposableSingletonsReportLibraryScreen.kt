/*
 * Holds fixed composable text lambdas for a report library screen: labels for editing a career
 * history, organizing it with AI, and creating preliminary questions with AI. As vals of an
 * object, each lambda is created once and is the same instance on every read. Lambdas with a
 * RowScope receiver suit slots that provide that scope, such as Material3 button content.
 */
package com.example.wakayamaportal.report

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsReportLibraryScreen {
    val `lambda-1`: @Composable (RowScope.() -> Unit) = {
        Text("レポートへ戻る")
    }

    val `lambda-2`: @Composable (RowScope.() -> Unit) = {
        Text("経歴を編集")
    }

    val `lambda-3`: @Composable (RowScope.() -> Unit) = {
        Text("入力のまま経歴に保存")
    }

    val `lambda-4`: @Composable (RowScope.() -> Unit) = {
        Text("AIで項目に整理する")
    }

    val `lambda-5`: @Composable () -> Unit = {
        Text("経歴をAIで整理")
    }

    /**
     * The text says one quota unit is used and that the raw input and saved history stay
     * unchanged.
     */
    val `lambda-6`: @Composable () -> Unit = {
        Text("入力した箇条書きをAIへ送信して項目に整理します（利用枠を1回分使用します）。原文と保存済みの経歴はそのまま残ります。")
    }

    val `lambda-7`: @Composable (RowScope.() -> Unit) = {
        Text("整理する")
    }

    val `lambda-8`: @Composable (RowScope.() -> Unit) = {
        Text("キャンセル")
    }

    val `lambda-9`: @Composable () -> Unit = {
        Text("経歴を編集")
    }

    val `lambda-10`: @Composable (RowScope.() -> Unit) = {
        Text("項目を追加")
    }

    val `lambda-11`: @Composable (RowScope.() -> Unit) = {
        Text("保存")
    }

    val `lambda-12`: @Composable (RowScope.() -> Unit) = {
        Text("キャンセル")
    }

    val `lambda-13`: @Composable () -> Unit = {
        Text("事前質問をAIで作成")
    }

    /**
     * The text warns that success replaces earlier questions and answers.
     */
    val `lambda-14`: @Composable () -> Unit = {
        Text("現在のメモ・条件・選んだ背景をAIへ送信して事前質問を作成します（利用枠を1回分使用します）。成功すると以前の質問と回答が置き換わります。")
    }

    val `lambda-15`: @Composable (RowScope.() -> Unit) = {
        Text("質問を作る")
    }

    val `lambda-16`: @Composable (RowScope.() -> Unit) = {
        Text("キャンセル")
    }
}
