package com.example.wakayamaportal.report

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
     * Clears only this report's own text, answers and note link. Presets, course name, the target
     * length and the background choice stay, but the background is switched off.
     */
    fun newReport() = copy(
        input = input.copy(assignment = "", memo = "", personal = "", sources = "", answers = "", background = ""),
        body = "",
        questions = "",
        receipt = "",
        backgroundSelection = backgroundSelection.copy(useBackground = false),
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

    fun savePrompt(): MemoReportDraft {
        val name = promptName.trim()
        require(name.isNotEmpty() && name.length <= 80) { "プロンプト名は1〜80文字で入力してください。" }
        val current = savedPrompts.firstOrNull { it.id == selectedPromptId }
        // The clash check skips the selected preset, so re-saving it under its own name updates it
        // in place instead of failing.
        require(savedPrompts.none { it.name == name && it.id != current?.id }) {
            "同じ名前のプロンプトがあります。保存済みの項目を選んで更新するか、別の名前にしてください。"
        }
        val settings = reusableSettings(input)
        // The memo is filled only for this check and the checked copy is discarded, so the stored
        // settings keep their own memo value.
        settings.copy(memo = "設定の検証").validate()
        // Reusing the selected id makes the map below replace that entry in its old position;
        // otherwise a new preset is appended.
        val prompt = MemoReportPreset(current?.id ?: UUID.randomUUID().toString(), name, settings)
        val updated = current?.let { preset ->
            savedPrompts.map { if (it.id == preset.id) prompt else it }
        } ?: (savedPrompts + prompt)
        return copy(savedPrompts = updated, selectedPromptId = prompt.id, promptName = name)
    }

    /**
     * Throws IllegalArgumentException for an unknown id. The per-report texts stay from the
     * current input, and only the preset's other settings are taken.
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
     * An unknown id leaves the draft unchanged. The name field is cleared only when the deleted
     * preset was the selected one.
     */
    fun deletePrompt(id: String) = copy(
        savedPrompts = savedPrompts.filterNot { it.id == id },
        selectedPromptId = selectedPromptId.takeUnless { it == id },
        promptName = if (selectedPromptId == id) "" else promptName
    )

    companion object {
        // Presets without id or name are skipped, duplicate ids keep the first entry.
        fun fromJson(json: JSONObject): MemoReportDraft {
            val prompts = json.optJSONArray("savedPrompts")?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    val item = array.optJSONObject(index) ?: return@mapNotNull null
                    val id = item.optString("id"); val name = item.optString("name")
                    if (id.isBlank() || name.isBlank()) null else MemoReportPreset(
                        id, name, reusableSettings(
                            memoReportInputFromJson(item.optJSONObject("settings") ?: JSONObject())
                        )
                    )
                }.distinctBy { it.id }
            } ?: emptyList()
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
