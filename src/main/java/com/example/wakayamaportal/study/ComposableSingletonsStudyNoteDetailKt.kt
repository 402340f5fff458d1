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
   * 6.dp spacer layout is repeated in editMemoButton and openFullTextButton, so change all three
   * together to keep the buttons aligned.
   */
  internal val actionsButton: @Composable RowScope.() -> Unit = {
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
  internal val copyFullTextItem: @Composable () -> Unit = {
      Text(text = "全文をコピー")
  }

  internal val sendToPcItem: @Composable () -> Unit = {
      Text(text = "PCへ送る")
  }

  internal val renameCollectionItem: @Composable () -> Unit = {
      Text(text = "まとめ名を変更")
  }

  internal val changeCourseItem: @Composable () -> Unit = {
      Text(text = "科目を変更")
  }

  internal val editMemoButton: @Composable RowScope.() -> Unit = {
      AppIcon(
          symbol = UiSymbol.Edit,
          modifier = Modifier.size(18.dp),
      )
      Spacer(modifier = Modifier.width(6.dp))
      Text(text = "メモを編集")
  }

  internal val memoPlaceholder: @Composable () -> Unit = {
      Text(text = "気づき・疑問を書き留める")
  }

  /**
   * The error colour marks the destructive delete entry. It reads MaterialTheme, so it follows the
   * active theme.
   */
  internal val deleteNoteItem: @Composable RowScope.() -> Unit = {
      Text(
          text = "このノートを削除",
          color = MaterialTheme.colorScheme.error,
      )
  }

  /**
   * This has the same text as renameCollectionItem but is a separate instance. Editing one leaves
   * the other unchanged.
   */
  internal val renameCollectionTitle: @Composable () -> Unit = {
      Text(text = "まとめ名を変更")
  }

  internal val nameLabel: @Composable () -> Unit = {
      Text(text = "名前")
  }

  internal val saveButton: @Composable RowScope.() -> Unit = {
      Text(text = "保存")
  }

  /**
   * Each キャンセル (here and in reportPackCancelButton and deleteCancelButton) is separate, so
   * wording can diverge per dialog.
   */
  internal val renameCancelButton: @Composable RowScope.() -> Unit = {
      Text(text = "キャンセル")
  }

  internal val changeCourseTitle: @Composable () -> Unit = {
      Text(text = "録音ノートの科目を変更")
  }

  internal val changeCourseCloseButton: @Composable RowScope.() -> Unit = {
      Text(text = "閉じる")
  }

  internal val reportPackTitle: @Composable () -> Unit = {
      Text(text = "レポート素材パックを作成")
  }

  internal val reportPackStartButton: @Composable RowScope.() -> Unit = {
      Text(text = "作成を開始")
  }

  internal val reportPackCancelButton: @Composable RowScope.() -> Unit = {
      Text(text = "キャンセル")
  }

  internal val deleteNoteTitle: @Composable () -> Unit = {
      Text(text = "ノートを削除しますか？")
  }

  internal val deleteConfirmButton: @Composable RowScope.() -> Unit = {
      Text(text = "削除")
  }

  internal val deleteCancelButton: @Composable RowScope.() -> Unit = {
      Text(text = "キャンセル")
  }

  internal val openFullTextButton: @Composable RowScope.() -> Unit = {
      AppIcon(
          symbol = UiSymbol.Book,
          modifier = Modifier.size(18.dp),
      )
      Spacer(modifier = Modifier.width(6.dp))
      Text(text = "全文を開く")
  }

  internal val fullTextCloseButton: @Composable RowScope.() -> Unit = {
      Text(text = "閉じる")
  }
}
