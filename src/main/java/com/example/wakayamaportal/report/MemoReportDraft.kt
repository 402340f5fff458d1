/*
 * Holds an editable report draft as one immutable value, converts it to and from org.json objects,
 * and builds the input used for generation. Each edit returns a copy: newReport clears the
 * per-report text, and savePrompt, applyPrompt and deletePrompt manage named presets that hold
 * only reusable settings. reusableSettings removes the report-specific text from an input, and
 * fromJson falls back or clamps when stored values are missing or not allowed. Before generation,
 * generationInput combines the typed background with library material, checks the interview
 * against that input when the interview is enabled, and appends its answers.
 */
package com.example.wakayamaportal.report

import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Draft snapshot type. Immutable, compare-safe, restorable.
data class MemoReportDraft(
    val input: MemoReportInput = MemoReportInput(),
    val body: String = "",
    val questions: String = "",
    val receipt: String = "",
    val generatedTarget: Int = 1000,
    val generatedCondition: String = "程度",
    val savedPrompts: List<MemoReportPreset> = emptyList(),
    val selectedPromptId: String? = null,
    val promptName: String = "",
    val backgroundSelection: ReportBackgroundSelection = ReportBackgroundSelection(),
    val interview: ReportInterview = ReportInterview(),
    val courseName: String = "",
    val title: String = "",
    val savedNoteId: String? = null
) {
    /**
     * Clears the per-report text, the background toggle, the interview, the title and the note
     * link. Template and style choices, generatedTarget and generatedCondition, presets, the
     * selection and courseName stay as they are.
     */
    fun newReport() = copy(
        input = input.copy(assignment = "", memo = "", personal = "", sources = "", answers = "", background = ""),
        body = "",
        questions = "",
        receipt = "",
        backgroundSelection = backgroundSelection.copy(enabled = false),
        interview = ReportInterview(),
        title = "",
        savedNoteId = null
    )

    fun toJson(): JSONObject = JSONObject()
        .put("input", input.toJson())
        .put("backgroundSelection", backgroundSelection.json())
        .put("interview", interview.json())
        .put("body", body)
        .put("questions", questions)
        .put("receipt", receipt)
        .put("generatedTarget", generatedTarget)
        .put("generatedCondition", generatedCondition)
        .put("savedPrompts", JSONArray(savedPrompts.map(MemoReportPreset::toJson)))
        .put("selectedPromptId", selectedPromptId ?: JSONObject.NULL)
        .put("promptName", promptName)
        .put("courseName", courseName)
        .put("title", title)
        .put("savedNoteId", savedNoteId ?: JSONObject.NULL)

    /**
     * The duplicate-name check skips the selected preset, so that preset can be saved again under
     * its own name. validate() runs on a copy with memo filled in, because reusableSettings leaves
     * memo empty; the stored preset keeps the empty memo.
     */
    fun savePrompt(): MemoReportDraft {
        val name = promptName.trim()
        require(name.isNotEmpty() && name.length <= 80) { "プロンプト名は1〜80文字で入力してください。" }
        val current = savedPrompts.firstOrNull { it.id == selectedPromptId }
        require(savedPrompts.none { it.name == name && it.id != current?.id }) {
            "同じ名前のプロンプトがあります。保存済みの項目を選んで更新するか、別の名前にしてください。"
        }
        val settings = input.reusableSettings()
        settings.copy(memo = "設定の検証").validate()
        val prompt = MemoReportPreset(current?.id ?: UUID.randomUUID().toString(), name, settings)
        // With "a" selected in [a, b], the result is [new a, b], keeping the id. With nothing
        // selected, a preset with a new UUID is appended: [a, b, new].
        val updated = current?.let { preset ->
            savedPrompts.map { if (it.id == preset.id) prompt else it }
        } ?: (savedPrompts + prompt)
        return copy(savedPrompts = updated, selectedPromptId = prompt.id, promptName = name)
    }

    /**
     * The preset's settings replace the input, but the six report-text fields are taken from the
     * current input, so applying a preset does not lose the memo. An unknown id throws
     * IllegalArgumentException.
     */
    fun applyPrompt(id: String): MemoReportDraft {
        val prompt = savedPrompts.firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("保存したプロンプトが見つかりません。")
        return copy(
            input = prompt.settings.copy(
                assignment = input.assignment,
                memo = input.memo,
                personal = input.personal,
                sources = input.sources,
                answers = input.answers,
                background = input.background
            ),
            selectedPromptId = prompt.id,
            promptName = prompt.name
        )
    }

    /**
     * An unknown id leaves the list unchanged. The selection and promptName are cleared only when
     * the deleted preset was the selected one.
     */
    fun deletePrompt(id: String) = copy(
        savedPrompts = savedPrompts.filterNot { it.id == id },
        selectedPromptId = selectedPromptId.takeUnless { it == id },
        promptName = if (selectedPromptId == id) "" else promptName
    )

    companion object {
        // Presets without id or name are skipped, duplicate ids keep the first entry.
        fun fromJson(json: JSONObject): MemoReportDraft {
            // Entries that are not objects are dropped. Settings pass through reusableSettings, so
            // any report text stored with a preset is discarded on load.
            val prompts = json.optJSONArray("savedPrompts")?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    val item = array.optJSONObject(index) ?: return@mapNotNull null
                    val id = item.optString("id"); val name = item.optString("name")
                    if (id.isBlank() || name.isBlank()) null else MemoReportPreset(
                        id, name, memoReportInputFromJson(item.optJSONObject("settings") ?: JSONObject()).reusableSettings()
                    )
                }.distinctBy { it.id }
            } ?: emptyList()
            // A selectedPromptId is kept only if it matches a preset that survived loading. A
            // savedNoteId that is JSON null or blank becomes null. A missing generatedTarget falls
            // back to 1000.
            return MemoReportDraft(
                input = memoReportInputFromJson(json.optJSONObject("input") ?: JSONObject()),
                backgroundSelection = ReportBackgroundSelection.from(json.optJSONObject("backgroundSelection") ?: JSONObject()),
                interview = ReportInterview.from(json.optJSONObject("interview") ?: JSONObject()),
                body = json.optString("body"),
                questions = json.optString("questions"),
                receipt = json.optString("receipt"),
                generatedTarget = json.optInt("generatedTarget", 1000),
                generatedCondition = json.optString("generatedCondition", "程度"),
                savedPrompts = prompts,
                selectedPromptId = json.optString("selectedPromptId").takeIf { id -> prompts.any { it.id == id } },
                promptName = json.optString("promptName"),
                courseName = json.optString("courseName"),
                title = json.optString("title"),
                savedNoteId = if (json.isNull("savedNoteId")) null else json.optString("savedNoteId").takeIf(String::isNotBlank)
            )
        }
    }
}

/**
 * A null editedInstruction is replaced by defaultInstruction(), so a preset always stores a
 * concrete instruction.
 */
internal fun MemoReportInput.reusableSettings(): MemoReportInput =
  copy(
    assignment = "", memo = "", personal = "", sources = "", answers = "",
    editedInstruction = editedInstruction ?: defaultInstruction(), background = "",
  )

/**
 * A null editedInstruction is written as JSON null, so memoReportInputFromJson can read it back as
 * null through isNull.
 */
internal fun MemoReportInput.toJson(): JSONObject = JSONObject().apply {
  put("template", template); put("background", background); put("assignment", assignment); put("memo", memo); put("personal", personal)
  put("sources", sources); put("answers", answers); put("depth", depth); put("style", style)
  put("ending", ending); put("target", target); put("condition", condition)
  put("editedInstruction", editedInstruction ?: JSONObject.NULL)
  put("additionalInstruction", additionalInstruction)
}

/**
 * A stored value is kept only if it appears in MemoReportContract.choices(key). An unknown or
 * missing depth therefore becomes "標準".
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
 * With no usage object, a fixed text is returned. Cost appears only when cost exists, usd is not
 * null and pricing exists. usd is formatted to six decimals and jpy to three, using Locale.US so
 * the separator is a dot. Missing token counts print as 0. A missing jpy, usdJpy or version makes
 * getDouble or getString throw JSONException.
 */
internal fun memoReportReceipt(response: JSONObject) =
  response.optJSONObject("usage")?.let { usage ->
    val cost = response.optJSONObject("cost")
    val pricing = cost?.optJSONObject("pricing")
    val amount = if (cost == null || cost.isNull("usd") || pricing == null) "料金不明"
      else "料金推定 $${"%.6f".format(Locale.US, cost.getDouble("usd"))} / ${"%.3f".format(Locale.US, cost.getDouble("jpy"))}円" +
        "（1 USD=${pricing.getDouble("usdJpy")}円、料金定義 ${pricing.getString("version")}）"
    "API実績：入力 ${usage.optInt("input_tokens")}（キャッシュ ${usage.optInt("cached_input_tokens")}）、" +
      "出力 ${usage.optInt("output_tokens")}トークン。$amount。" +
      "トークン実績に基づく推定で請求確定額ではありません。モデル：${response.optString("used_model")}。"
  } ?: "実績トークン数は未取得です。料金も不明です。"

/**
 * Blank parts are skipped, so an empty typed background and library text "X" give just "X" with no
 * leading separator.
 */
internal fun MemoReportDraft.baseInput(library: ReportBackground) = input.copy(
  background = listOf(input.background, library.materials(backgroundSelection))
    .filter(String::isNotBlank).joinToString("\n\n"),
)

/**
 * The interview is checked against and answered from base, which already includes the library
 * background. When the interview is enabled and current() returns false, check throws
 * IllegalStateException and nothing is generated.
 */
internal fun MemoReportDraft.generationInput(library: ReportBackground): MemoReportInput {
  val base = baseInput(library)
  if (interview.enabled) check(interview.current(base)) {
    "入力が変わっています。事前質問を更新するか、事前質問を使わない設定にしてください。回答は保持しています。"
  }
  // Typed answers come first and interview answers follow, separated by a blank line. Blank parts
  // are left out.
  val combined = listOf(base.answers, interview.answers(base)).filter(String::isNotBlank).joinToString("\n\n")
  return base.copy(answers = combined)
}
