/*
 * Holds fixed composable lambdas for a memo report screen. One lambda is a 24 dp back icon; the
 * others are Japanese labels for buttons and dialogs. Because they are vals of an object, each
 * lambda is created once and is the same instance on every read. Lambdas with a RowScope receiver
 * fit slots that supply that scope, such as Material3 button content, and the others fit slots
 * with no receiver.
 */
package com.example.wakayamaportal.report

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.hub.AppIcon
import com.example.wakayamaportal.hub.UiSymbol

internal object ComposableSingletonsMemoReportScreen {
    /**
     * Passes UiSymbol.Back and a 24 dp size modifier to AppIcon.
     */
    val `lambda-1`: @Composable () -> Unit = {
        AppIcon(
            UiSymbol.Back,
            Modifier.size(24.dp)
        )
    }

    val `lambda-2`: @Composable (RowScope.() -> Unit) = {
        Text("この端末への保存をやり直す")
    }

    val `lambda-3`: @Composable (RowScope.() -> Unit) = {
        Text("種類の初期指示に戻す")
    }

    val `lambda-4`: @Composable (RowScope.() -> Unit) = {
        Text("設定を保存")
    }

    val `lambda-5`: @Composable (RowScope.() -> Unit) = {
        Text("選択中の設定を削除")
    }

    val `lambda-6`: @Composable (RowScope.() -> Unit) = {
        Text("AIへ送る内容を確認")
    }

    val `lambda-7`: @Composable (RowScope.() -> Unit) = {
        Text("条件を確認して作り直す")
    }

    val `lambda-8`: @Composable () -> Unit = {
        Text("AIで下書きを作成")
    }

    /**
     * The text says that sending uses one unit of the usage quota and that a successful draft
     * replaces the current body, so it should match what the send action does.
     */
    val `lambda-9`: @Composable () -> Unit = {
        Text("入力したメモ・資料・条件をAIへ送信して下書きを作成します（利用枠を1回分使用します）。作成に成功すると現在の本文が置き換わります。")
    }

    val `lambda-10`: @Composable (RowScope.() -> Unit) = {
        Text("作成する")
    }

    val `lambda-11`: @Composable (RowScope.() -> Unit) = {
        Text("キャンセル")
    }

    val `lambda-12`: @Composable () -> Unit = {
        Text("送信内容")
    }

    val `lambda-13`: @Composable (RowScope.() -> Unit) = {
        Text("閉じる")
    }

    val `lambda-14`: @Composable () -> Unit = {
        Text("新しいレポートを始める")
    }

    /**
     * The text says that only the draft input and body are cleared, while saved notes and saved
     * settings stay.
     */
    val `lambda-15`: @Composable () -> Unit = {
        Text("現在の下書き入力と本文を空にします。保存済みノートと保存した設定は残ります。必要な本文は先に保存してください。")
    }

    val `lambda-16`: @Composable (RowScope.() -> Unit) = {
        Text("新しく始める")
    }

    val `lambda-17`: @Composable (RowScope.() -> Unit) = {
        Text("キャンセル")
    }

    val `lambda-18`: @Composable () -> Unit = {
        Text("保存した設定を削除")
    }

    val `lambda-19`: @Composable (RowScope.() -> Unit) = {
        Text("削除")
    }

    val `lambda-20`: @Composable (RowScope.() -> Unit) = {
        Text("キャンセル")
    }
}
