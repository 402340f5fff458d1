/*
 * Draws the grade inquiry screen from a GradeUiState and sends every user action back through
 * callbacks. It keeps no state of its own apart from the scroll position. GradeScreen chooses
 * between the result view and the search form using screenMode and whether a result page exists.
 * It then places the loading bar, error card, export button and portal link around that view.
 * GradeSearchForm turns the search page's options and the current filter into a span selector,
 * plus a year field and term chips that appear only for one span. GradeResultContent shows
 * whichever header fields are present and one card per grade row, or an empty notice.
 */
package com.example.wakayamaportal.grade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.hub.AppAction
import com.example.wakayamaportal.hub.AppIcon
import com.example.wakayamaportal.hub.AppSegmentedControl
import com.example.wakayamaportal.hub.UiSymbol
import com.example.wakayamaportal.ui.theme.LocalPelbeNixTheme
import com.example.wakayamaportal.ui.theme.PelbeNixCard
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop

/**
 * 成績照会: the portal's search form (span, year, term), the result table, the file export that
 * continues in the portal page, and the way back to the portal's own grade page.
 */
@Composable
fun GradeScreen(
    uiState: GradeUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onSubTabSelect: (String) -> Unit,
    onYearSelect: (String) -> Unit,
    onTermSelect: (String) -> Unit,
    onClearFilters: () -> Unit,
    onSubmitDisplay: () -> Unit,
    onSubmitFileOutput: () -> Unit,
    onBackToList: () -> Unit,
    onBackToTop: () -> Unit,
) {
    val colors = LocalPelbeNixTheme.current
    // When searchPage is null, only the header, the loading and error parts and the portal link
    // are drawn: the form, the export button and the page title all need it.
    val page = uiState.searchPage
    Column(
        modifier = Modifier
            .fillMaxSize()
            .pelbeNixBackdrop()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("grade-content"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.size(48.dp).semantics { contentDescription = "戻る" }) {
                AppIcon(UiSymbol.Back, tint = colors.primary)
            }
            // ifBlank turns an empty or all-space title into null, so the elvis falls back to the
            // fixed heading in that case too.
            Text(
                page?.title?.ifBlank { null } ?: "成績照会",
                modifier = Modifier.weight(1f),
                color = colors.primary,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // isLoading also feeds every enabled flag below, so the actions are frozen while the bar
        // shows.
        if (uiState.isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            uiState.loadingMessage?.let { Text(it, color = colors.muted, style = MaterialTheme.typography.bodySmall) }
        }
        uiState.errorMessage?.let { message ->
            PelbeNixCard {
                Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                // Retry is disabled during a load, so the error card cannot start a second load on
                // top of a running one.
                AppAction("もう一度読み込む", onRetry, Modifier.fillMaxWidth(), UiSymbol.Refresh, enabled = !uiState.isLoading)
            }
        }
        val result = uiState.resultPage
        // Result mode needs a result page as well. If screenMode is RESULT but resultPage is null,
        // the search form is drawn instead (when a search page exists).
        if (uiState.screenMode == GradeScreenMode.RESULT && result != null) {
            GradeResultContent(result)
            AppAction("条件を変えて照会する", onBackToList, Modifier.fillMaxWidth(), UiSymbol.Back, enabled = !uiState.isLoading)
        } else if (page != null) {
            GradeSearchForm(
                page = page,
                filter = uiState.filter,
                enabled = !uiState.isLoading,
                onSubTabSelect = onSubTabSelect,
                onYearSelect = onYearSelect,
                onTermSelect = onTermSelect,
                onClearFilters = onClearFilters,
                onSubmitDisplay = onSubmitDisplay,
            )
        }
        // The export button sits outside the mode branch, so it shows under both the result view
        // and the form whenever a search page is present.
        if (page != null) {
            // The export is finished by the portal page itself, which downloads the file.
            AppAction(
                "ファイルに出力",
                onSubmitFileOutput,
                Modifier.fillMaxWidth().testTag("grade-file-output"),
                UiSymbol.Folder,
                enabled = !uiState.isLoading,
            )
        }
        // Always drawn and never disabled, even while loading or when no page has arrived.
        AppAction("大学ポータルの成績画面を開く", onBackToTop, Modifier.fillMaxWidth(), UiSymbol.University)
    }
}

@Composable
private fun GradeSearchForm(
    page: GradeSearchPage,
    filter: GradeFilterState,
    enabled: Boolean,
    onSubTabSelect: (String) -> Unit,
    onYearSelect: (String) -> Unit,
    onTermSelect: (String) -> Unit,
    onClearFilters: () -> Unit,
    onSubmitDisplay: () -> Unit,
) {
    val colors = LocalPelbeNixTheme.current
    PelbeNixCard {
        Text("照会する範囲", color = colors.primary, style = MaterialTheme.typography.titleSmall)
        if (page.spanOptions.isNotEmpty()) {
            // indexOfFirst yields -1 when spanType matches no option, and coerceAtLeast(0) then
            // highlights the first segment. For example, values ["1", "2"] with spanType "" give
            // -1, which becomes 0. AppSegmentedControl has no enabled flag, so the tap lambda
            // drops taps itself while disabled.
            AppSegmentedControl(
                page.spanOptions.map { it.label },
                page.spanOptions.indexOfFirst { it.value == filter.spanType }.coerceAtLeast(0),
                { index -> if (enabled) onSubTabSelect(page.spanOptions[index].value) },
                Modifier.fillMaxWidth(),
            )
        }
        // The portal reads the year and term only for the span with value "1".
        if (filter.spanType == "1") {
            // Every keystroke goes straight to onYearSelect unchecked. The Number keyboard type
            // only changes which keyboard opens and does not filter the text.
            OutlinedTextField(
                value = filter.year,
                onValueChange = onYearSelect,
                modifier = Modifier.fillMaxWidth().testTag("grade-year"),
                enabled = enabled,
                singleLine = true,
                label = { Text("年度（西暦4桁）") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // Chips are matched by value equality, so a termValue that matches no option leaves
            // every chip unselected.
            if (page.termOptions.isNotEmpty()) {
                Text("学期", color = colors.muted, style = MaterialTheme.typography.labelMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    page.termOptions.forEach { option ->
                        FilterChip(
                            selected = option.value == filter.termValue,
                            onClick = { onTermSelect(option.value) },
                            enabled = enabled,
                            label = { Text(option.label) },
                        )
                    }
                }
            }
        }
        // Both buttons take weight 1f and so split the row evenly.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppAction("条件をクリア", onClearFilters, Modifier.weight(1f), enabled = enabled)
            AppAction(
                "表示",
                onSubmitDisplay,
                Modifier.weight(1f).testTag("grade-submit"),
                UiSymbol.Search,
                primary = true,
                enabled = enabled,
            )
        }
    }
}

@Composable
private fun GradeResultContent(result: GradeResultPage) {
    val colors = LocalPelbeNixTheme.current
    PelbeNixCard {
        // Each pair is shown only when its value is neither null nor blank, so a result with no
        // header data draws an empty card apart from the note.
        listOf(
            "学生氏名" to result.studentName,
            "学生番号" to result.studentNumber,
            "学生所属" to result.affiliation,
            "学年" to result.schoolYear,
            "年度・学期" to result.selectedScope,
        ).forEach { (label, value) ->
            if (!value.isNullOrBlank()) {
                Row {
                    Text(label, Modifier.weight(0.35f), color = colors.muted, style = MaterialTheme.typography.bodySmall)
                    Text(value, Modifier.weight(0.65f), color = colors.primary, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // The note is drawn only when it is present and has visible text.
        result.remoteClassNote?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = colors.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Either the page's own isEmpty flag or an empty row list leads to the notice. The return then
    // skips the count and the rows, and a null emptyMessage falls back to the fixed sentence.
    if (result.isEmpty || result.rows.isEmpty()) {
        PelbeNixCard {
            Text(result.emptyMessage ?: "該当する成績はありません。", color = colors.muted)
        }
        return
    }
    Text("${result.rows.size}件", color = colors.muted, style = MaterialTheme.typography.labelMedium)
    // Each card's test tag is keyed by row.number, so finding a card by tag relies on those
    // numbers being distinct.
    result.rows.forEach { row ->
        PelbeNixCard(modifier = Modifier.testTag("grade-row-${row.number}")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(row.subject, color = colors.primary, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                    // Blank parts are dropped before joining, so no separators double up: ["",
                    // "X", "Y", ""] becomes "X · Y", and all-blank parts leave an empty line.
                    Text(
                        listOf(row.teacher, row.academicYear, row.termCategory, row.timetableCode)
                            .filter(String::isNotBlank)
                            .joinToString(" · "),
                        color = colors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(row.gradeWord, color = colors.primary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // Same filtering as the left column: evaluation "A" with a blank pass status
                    // shows just "A", without a trailing slash.
                    Text(
                        listOf(row.evaluation, row.passStatus).filter(String::isNotBlank).joinToString(" / "),
                        color = colors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
