package com.example.wakayamaportal.report

import java.util.Locale

import org.json.JSONObject

/**
 * Clears everything tied to one assignment but keeps the format choices. A null instruction is
 * pinned to the default text of the current template, so the saved settings carry that text.
 */
private fun MemoReportInput.reusableSettings(): MemoReportInput =
  copy(
    assignment = "", memo = "", personal = "", sources = "", answers = "",
    editedInstruction = editedInstruction ?: defaultInstruction(), background = "",
  )

private fun MemoReportInput.toJson(): JSONObject = JSONObject().apply {
  put("template", template); put("background", background); put("assignment", assignment); put("memo", memo); put("personal", personal)
  put("sources", sources); put("answers", answers); put("depth", depth); put("style", style)
  put("ending", ending); put("target", target); put("condition", condition)
  // Putting Kotlin null would drop the key. JSONObject.NULL keeps it, so reading it back gives
  // null (use the default) rather than an empty custom instruction.
  put("editedInstruction", editedInstruction ?: JSONObject.NULL)
  put("additionalInstruction", additionalInstruction)
}

/**
 * Only values listed in the contract are accepted. An unknown or stale value falls back to the
 * default.
 */
private fun JSONObject.choice(name: String, key: String, fallback: String) =
  optString(name).takeIf { it in MemoReportContract.choices(key) } ?: fallback

private fun memoReportInputFromJson(input: JSONObject) = MemoReportInput(
  template = input.optInt("template", 0).coerceIn(0, MemoReportContract.templates.lastIndex),
  assignment = input.optString("assignment"), memo = input.optString("memo"),
  personal = input.optString("personal"), sources = input.optString("sources"),
  answers = input.optString("answers"), depth = input.choice("depth", "depths", "標準"),
  style = input.choice("style", "styles", "標準的なレポート"),
  ending = input.choice("ending", "endings", "だ・である"),
  target = input.optString("target", "1000"),
  condition = input.choice("condition", "conditions", "程度"),
  editedInstruction = if (input.isNull("editedInstruction")) null else input.optString("editedInstruction"),
  additionalInstruction = input.optString("additionalInstruction"),
  background = input.optString("background"),
)

/**
 * Without a usage object the cost is ignored and a fixed message is returned.
 */
internal fun memoReportReceipt(response: JSONObject) =
  response.optJSONObject("usage")?.let { usage ->
    val cost = response.optJSONObject("cost")
    val pricing = cost?.optJSONObject("pricing")
    // A price is shown only when cost, its usd value and pricing are all present.
    val amount = if (cost == null || cost.isNull("usd") || pricing == null) "料金不明"
      else "料金推定 $${"%.6f".format(Locale.US, cost.getDouble("usd"))} / ${"%.3f".format(Locale.US, cost.getDouble("jpy"))}円" +
        "（1 USD=${pricing.getDouble("usdJpy")}円、料金定義 ${pricing.getString("version")}）"
    "API実績：入力 ${usage.optInt("input_tokens")}（キャッシュ ${usage.optInt("cached_input_tokens")}）、" +
      "出力 ${usage.optInt("output_tokens")}トークン。$amount。" +
      "トークン実績に基づく推定で請求確定額ではありません。モデル：${response.optString("used_model")}。"
  } ?: "実績トークン数は未取得です。料金も不明です。"

/**
 * Blank parts are dropped before joining. With an empty draft background and materials "A", the
 * result is "A" with no leading separator.
 */
internal fun MemoReportDraft.baseInput(library: ReportBackground) = input.copy(
  background = listOf(input.background, library.materials(backgroundSelection))
    .filter(String::isNotBlank).joinToString("\n\n"),
)

internal fun MemoReportDraft.generationInput(library: ReportBackground): MemoReportInput {
  val base = baseInput(library)
  // Throws IllegalStateException when the interview was prepared for different input. The entered
  // answers stay untouched.
  if (interview.enabled) check(interview.current(base)) {
    "入力が変わっています。事前質問を更新するか、事前質問を使わない設定にしてください。回答は保持しています。"
  }
  val combined = listOf(base.answers, interview.answers(base)).filter(String::isNotBlank).joinToString("\n\n")
  return base.copy(answers = combined)
}
