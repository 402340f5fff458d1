/*
 * Turns a memo-report request into a prompt. The instruction text is the edited instruction or the
 * template's structure, plus format conditions, and the user's inputs become a pretty-printed JSON
 * payload. validate checks the memo, the target length and the combined prompt size against limits
 * read from MemoReportContract.json.
 */
package com.example.wakayamaportal.report

import org.json.JSONObject

data class MemoReportInput(
  val template: Int = 0, val assignment: String = "", val memo: String = "",
  val personal: String = "", val sources: String = "", val answers: String = "",
  val depth: String = "標準", val style: String = "標準的なレポート",
  val ending: String = "だ・である", val target: String = "1000",
  val condition: String = "程度", val editedInstruction: String? = null,
  val additionalInstruction: String = "", val background: String = "",
) {
  /**
   * template must be a valid index into MemoReportContract.templates.
   */
  fun defaultInstruction(): String =
    "経済学部の課題用に下書きを作成してください。\n" +
      MemoReportContract.templates[template].getString("structure")

  fun prompt(): MemoReportPrompt {
    // Blank additional text is dropped, so only non-blank text adds a labeled section.
    val addition = additionalInstruction.takeIf(String::isNotBlank)
      ?.let { "\n追加の指示:\n$it\n" }
      .orEmpty()
    val instructions = (editedInstruction ?: defaultInstruction()) + addition + "\n" +
      "形式条件（追加の指示と矛盾するときはこちらを優先）:\n" +
      "説明の深さ: $depth\n文体: $style\n語尾: $ending\n" +
      "完成文字数: ${target}字$condition\n${MemoReportContract.counting}"
    val payload = JSONObject()
      .put("課題文", assignment).put("元メモ", memo)
      .put("本人の立場・感想・体験", personal).put("資料・出典", sources)
      .put("確認質問への回答", answers)
    // The background key appears in the payload only when background is non-blank.
    if (background.isNotBlank()) payload.put("今回選択した背景・経歴", background)
    return MemoReportPrompt(instructions, payload.toString(2))
  }

  fun validate() {
    require(memo.isNotBlank()) { "元メモを入力してください。" }
    val maximum = MemoReportContract.json.getInt("maxTarget")
    // target must parse as an integer within 1..maxTarget, so both "abc" and "0" fail.
    require(target.toIntOrNull()?.let { it in 1..maximum } == true) {
      "完成文字数は1〜20,000字の整数で指定してください。"
    }
    require((editedInstruction ?: defaultInstruction()).isNotBlank()) { "生成指示を入力してください。" }
    // The limit applies to instruction and payload characters combined.
    require(prompt().instructions.length + prompt().input.length <= MemoReportContract.json.getInt("maxPrompt")) {
      "入力と生成指示の合計は60,000文字以内にしてください。入力は切り捨てません。"
    }
  }
}
