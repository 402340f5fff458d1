package com.example.wakayamaportal.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.hub.AppIcon
import com.example.wakayamaportal.hub.UiSymbol

/**
* Shared composable content lambdas for the study note detail screen's buttons, menu items and dialogs.
*/
internal object ComposableSingletonsStudyNoteDetailKt {
  /**
   * RowScope receiver lets this fill a Row-based slot such as button content. The 18.dp icon plus
   * 6.dp spacer layout is repeated in lambda_6 and lambda_21, so change all three together to keep
   * the buttons aligned.
   */
  internal val lambda_1: @Composable RowScope.() -> Unit = {
      AppIcon(
          symbol = UiSymbol.More,
          modifier = Modifier.size(18.dp),
      )
      Spacer(modifier = Modifier.width(6.dp))
      Text(text = "操作")
  }

  /**
   * Plain no-receiver lambdas fit text or title slots. Being vals of an object, each is one shared
   * instance, so passing it never creates a new lambda.
   */
  internal val lambda_2: @Composable () -> Unit = {
      Text(text = "全文をコピー")
  }

  internal val lambda_3: @Composable () -> Unit = {
      Text(text = "PCへ送る")
  }

  internal val lambda_4: @Composable () -> Unit = {
      Text(text = "まとめ名を変更")
  }

  internal val lambda_5: @Composable () -> Unit = {
      Text(text = "科目を変更")
  }

  internal val lambda_6: @Composable RowScope.() -> Unit = {
      AppIcon(
          symbol = UiSymbol.Edit,
          modifier = Modifier.size(18.dp),
      )
      Spacer(modifier = Modifier.width(6.dp))
      Text(text = "メモを編集")
  }

  internal val lambda_7: @Composable () -> Unit = {
      Text(text = "気づき・疑問を書き留める")
  }

  /**
   * The error colour marks the destructive delete entry. It reads MaterialTheme, so it follows the
   * active theme.
   */
  internal val lambda_8: @Composable RowScope.() -> Unit = {
      Text(
          text = "このノートを削除",
          color = MaterialTheme.colorScheme.error,
      )
  }

  /**
   * This has the same text as lambda_4 but is a separate instance. Editing one leaves the other
   * unchanged.
   */
  internal val lambda_9: @Composable () -> Unit = {
      Text(text = "まとめ名を変更")
  }

  internal val lambda_10: @Composable () -> Unit = {
      Text(text = "名前")
  }

  internal val lambda_11: @Composable RowScope.() -> Unit = {
      Text(text = "保存")
  }

  /**
   * Each キャンセル (here and in lambda_17 and lambda_20) is separate, so wording can diverge per
   * dialog.
   */
  internal val lambda_12: @Composable RowScope.() -> Unit = {
      Text(text = "キャンセル")
  }

  internal val lambda_13: @Composable () -> Unit = {
      Text(text = "録音ノートの科目を変更")
  }

  internal val lambda_14: @Composable RowScope.() -> Unit = {
      Text(text = "閉じる")
  }

  internal val lambda_15: @Composable () -> Unit = {
      Text(text = "レポート素材パックを作成")
  }

  internal val lambda_16: @Composable RowScope.() -> Unit = {
      Text(text = "作成を開始")
  }

  internal val lambda_17: @Composable RowScope.() -> Unit = {
      Text(text = "キャンセル")
  }

  internal val lambda_18: @Composable () -> Unit = {
      Text(text = "ノートを削除しますか？")
  }

  internal val lambda_19: @Composable RowScope.() -> Unit = {
      Text(text = "削除")
  }

  internal val lambda_20: @Composable RowScope.() -> Unit = {
      Text(text = "キャンセル")
  }

  internal val lambda_21: @Composable RowScope.() -> Unit = {
      AppIcon(
          symbol = UiSymbol.Book,
          modifier = Modifier.size(18.dp),
      )
      Spacer(modifier = Modifier.width(6.dp))
      Text(text = "全文を開く")
  }

  internal val lambda_22: @Composable RowScope.() -> Unit = {
      Text(text = "閉じる")
  }
}
