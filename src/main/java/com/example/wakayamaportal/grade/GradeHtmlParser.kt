/*
 * Turns the HTML of a grade lookup portal into data with Jsoup, in two steps: a search form page
 * and a result page. parseSearchPage reads the form's hidden inputs, period radios, term options
 * and button event ids into a GradeSearchPage. buildSearchParams merges that page with a
 * GradeSearchSubmission into the ordered map of fields to post. parseResultPage then rejects
 * frame-shell pages and non-result pages, and reads the student info table and the result rows by
 * header name. The object keeps no mutable state, and each step logs through trace.
 */
package com.example.wakayamaportal.grade

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

object GradeHtmlParser {
    private const val TAG = "GradeHtmlParser"
    private const val GRADE_TITLE = "履修成績照会"
    private const val EMPTY_RESULT_MESSAGE = "履修成績データはありません"
    /**
     * Fallback column list, used when the result table has no thead headers, and the header set
     * checked in isGradeResultPage.
     */
    private val ResultColumns = listOf(
        "No.",
        "開講年度",
        "開講区分",
        "時間割コード",
        "科目",
        "教員名",
        "評語",
        "評価",
        "合否"
    )

    fun parseSearchPage(html: String): GradeSearchPage? {
        trace("ENTER parseSearchPage")
        val doc = Jsoup.parse(html)
        val form = doc.getElementById("rishuSeisekiReferListForm")
        // A missing form gives null, so callers must handle pages such as an outer frame; the
        // trace records title, form and table counts for diagnosis.
        if (form == null) {
            trace(
                "RETURN null parseSearchPage reason=no_form title=${doc.title()} " +
                    "mainPortletTitle=${doc.selectFirst("#main-portlet-title span")?.text().orEmpty()} " +
                    "formCount=${doc.select("form").size} tableCount=${doc.select("table").size}"
            )
            return null
        }

        // Every named hidden input is kept so buildSearchParams can post it back; if a name
        // repeats, the later input's value wins because associate overwrites.
        val hiddenFields = form.select("input[type=hidden][name]")
            .associate { it.attr("name") to it.`val`() }

        // The label comes from the enclosing row's text; for values other than "0" everything from
        // "→" on is dropped, so a row "A → B" with value "1" becomes "A" after trimming.
        val spanOptions = form.select("input[type=radio][name=spanType]").map { input ->
            GradeSpanOption(
                id = input.id().takeIf { it.isNotBlank() },
                value = input.`val`(),
                label = normalizeSpaces(
                    input.closest("tr")?.text().orEmpty().let { label ->
                        if (input.`val`() == "0") {
                            label
                        } else {
                            label.substringBefore("→")
                        }
                    }
                ),
                isSelected = input.hasAttr("checked")
            )
        }

        val termOptions = form.select("select[name=gakkiKbnCd] option").map { option ->
            GradeTermOption(
                value = option.`val`(),
                label = normalizeSpaces(option.text()),
                isSelected = option.hasAttr("selected")
            )
        }

        val actions = form.select("input[type=submit], input[type=button]").map { button ->
            GradeFormAction(
                label = normalizeSpaces(button.attr("value")),
                eventId = extractEventId(button.attr("onclick"))
            )
        }

        return GradeSearchPage(
            title = normalizeSpaces(doc.selectFirst("#main-portlet-title span")?.text()),
            actionUrl = form.attr("action").ifBlank { "/campusweb/campussquare.do" },
            hiddenFields = hiddenFields,
            selectedSpanType = spanOptions.firstOrNull { it.isSelected }?.value,
            spanOptions = spanOptions,
            defaultYear = form.selectFirst("input[name=nendo]")?.`val`()?.let(::normalizeSpaces),
            termOptions = termOptions,
            actions = actions
        ).also { page ->
            trace(
                "SUCCESS parseSearchPage title=${page.title} spanOptions=${page.spanOptions.size} " +
                    "termOptions=${page.termOptions.size} actions=${page.actions.size}"
            )
        }
    }

    fun buildSearchParams(
        page: GradeSearchPage,
        submission: GradeSearchSubmission
    ): Map<String, String> {
        // Hidden fields go in first so that _eventId and spanType overwrite any hidden inputs with
        // the same names, and linkedMapOf keeps insertion order for the post body.
        val params = linkedMapOf<String, String>()
        params += page.hiddenFields
        params["_eventId"] = submission.eventId
        params["spanType"] = submission.spanType

        // With spanType "1" the user's year and term are used, and blank ones are left out, so a
        // same-named hidden value stays; any other span type posts the page's default year and
        // preselected term.
        if (submission.spanType == "1") {
            submission.year?.takeIf { it.isNotBlank() }?.let { params["nendo"] = it }
            submission.termValue?.takeIf { it.isNotBlank() }?.let { params["gakkiKbnCd"] = it }
        } else {
            page.defaultYear?.let { params["nendo"] = it }
            page.termOptions.firstOrNull { it.isSelected }?.value?.let { params["gakkiKbnCd"] = it }
        }

        // Keeps a hidden "dummy" value if one exists, otherwise adds an empty one.
        params.putIfAbsent("dummy", "")
        trace(
            "buildSearchParams eventId=${submission.eventId} spanType=${submission.spanType} " +
                "keys=${params.keys.joinToString(",")}"
        )
        return params
    }

    fun parseResultPage(html: String): GradeResultPage? {
        trace("ENTER parseResultPage")
        val doc = Jsoup.parse(html)
        trace("parseResultPage conditions: ${debugResultConditions(doc)}")

        // Checked before anything else so that a page which only wraps the portlet in an iframe is
        // not read as an empty result.
        if (isParentPortalPage(doc)) {
            trace("RETURN null parseResultPage reason=parent_page")
            return null
        }
        if (!isGradeResultPage(doc)) {
            trace("RETURN null parseResultPage reason=not_grade_result_page")
            return null
        }

        // May be null; parseInfoTable then returns an empty map and every student field in the
        // result becomes null.
        val infoTable = findStudentInfoTable(doc)
        val resultTable = doc.selectFirst("table.normal")
        if (resultTable == null) {
            trace("RETURN null parseResultPage reason=no_table_normal")
            return null
        }

        val studentInfo = parseInfoTable(infoTable)
        trace("parseResultPage infoKeys=${studentInfo.keys.joinToString(",")}")

        val headers = resultTable.select("thead th")
            .map { normalizeSpaces(it.text()) }
        trace("parseResultPage columns=${headers.joinToString("|")}")

        val bodyRows = resultTable.select("tbody tr")
        // If any body row contains the no-data message, all rows are dropped and the page is
        // marked empty with that row's text.
        val emptyRow = bodyRows.firstOrNull { row ->
            normalizeSpaces(row.text()).contains(EMPTY_RESULT_MESSAGE)
        }
        if (emptyRow != null) {
            trace("parseResultPage detected empty result message=$EMPTY_RESULT_MESSAGE")
        }

        val rows = if (emptyRow != null) {
            emptyList()
        } else {
            bodyRows.mapNotNull { row -> parseResultRow(row, headers) }
        }

        return GradeResultPage(
            title = normalizeSpaces(doc.selectFirst("#main-portlet-title span")?.text()),
            studentName = studentInfo["学生氏名"],
            studentNumber = studentInfo["学生番号"],
            affiliation = studentInfo["学生所属"],
            schoolYear = studentInfo["学年"],
            selectedScope = studentInfo["年度・学期"],
            remoteClassNote = doc.selectFirst("font.item-normal")?.text()?.let(::normalizeSpaces),
            columns = headers.ifEmpty { ResultColumns },
            rows = rows,
            isEmpty = emptyRow != null,
            emptyMessage = emptyRow?.text()?.let(::normalizeSpaces)
        ).also { page ->
            trace(
                "SUCCESS parseResultPage isEmpty=${page.isEmpty} rows=${page.rows.size} " +
                    "studentName=${page.studentName.orEmpty()} emptyMessage=${page.emptyMessage.orEmpty()}"
            )
        }
    }

    private fun isParentPortalPage(doc: Document): Boolean {
        // A frame shell has the portlet iframe but neither a result table nor the search form.
        val hasParentIframe = doc.selectFirst("iframe#main-frame-if, iframe[name=portlet-body]") != null
        val hasResultTable = doc.selectFirst("table.normal") != null
        val hasSearchForm = doc.getElementById("rishuSeisekiReferListForm") != null
        return hasParentIframe && !hasResultTable && !hasSearchForm
    }

    /**
     * True when the portlet title equals GRADE_TITLE or a table.normal is present.
     */
    private fun isGradeResultPage(doc: Document): Boolean {
        val title = normalizeSpaces(doc.selectFirst("#main-portlet-title span")?.text())
        val resultTable = doc.selectFirst("table.normal")
        val infoTable = findStudentInfoTable(doc)
        val headers = resultTable?.select("thead th")?.map { normalizeSpaces(it.text()) }.orEmpty()
        return title == GRADE_TITLE ||
            resultTable != null ||
            (infoTable != null && headers.containsAll(ResultColumns))
    }

    /**
     * Returns the first table in document order whose th cells include both the name and the
     * number labels, or null.
     */
    private fun findStudentInfoTable(doc: Document): Element? {
        return doc.select("table").firstOrNull { table ->
            val headers = table.select("th.seiseki-head, th").map { normalizeSpaces(it.text()) }
            "学生氏名" in headers && "学生番号" in headers
        }
    }

    /**
     * Example: a row th "A", td "x", th "B", td "y" yields {A=x, B=y}; a key seen again in a later
     * row overwrites the earlier value.
     */
    private fun parseInfoTable(table: Element?): Map<String, String> {
        val info = linkedMapOf<String, String>()
        if (table == null) return info

        for (row in table.select("tr")) {
            val cells = row.select("th, td")
            var index = 0
            // A non-blank <th> followed by any cell forms a key/value pair
            while (index < cells.size) {
                val keyCell = cells.getOrNull(index)
                if (keyCell?.tagName() == "th") {
                    val key = normalizeSpaces(keyCell.text())
                    val valueCell = cells.getOrNull(index + 1)
                    if (key.isNotBlank() && valueCell != null) {
                        info[key] = normalizeSpaces(valueCell.text())
                        index += 2
                        continue
                    }
                }
                // Td cells, blank th cells and a th in the last position advance by one cell, so
                // they never form a pair.
                index += 1
            }
        }

        return info
    }

    /**
     * Returns null for header-only rows, all-blank rows and a single cell holding the no-data
     * message, so mapNotNull keeps only data rows.
     */
    private fun parseResultRow(row: Element, headers: List<String>): GradeResultRow? {
        val cells = row.select("td")
        if (cells.isEmpty()) {
            trace("parseResultRow skip reason=no_cells")
            return null
        }

        val values = cells.map { normalizeSpaces(it.text()) }
        if (values.all { it.isBlank() }) {
            trace("parseResultRow skip reason=all_blank")
            return null
        }
        if (
            values.size == 1 &&
            values.single().contains(EMPTY_RESULT_MESSAGE)
        ) {
            trace("parseResultRow skip reason=empty_message_row")
            return null
        }

        // Each field is looked up by its header's position, so column order on the page does not
        // matter.
        return GradeResultRow(
            number = valueAt(headers, values, "No."),
            academicYear = valueAt(headers, values, "開講年度"),
            termCategory = valueAt(headers, values, "開講区分"),
            timetableCode = valueAt(headers, values, "時間割コード"),
            subject = valueAt(headers, values, "科目"),
            teacher = valueAt(headers, values, "教員名"),
            gradeWord = valueAt(headers, values, "評語"),
            evaluation = valueAt(headers, values, "評価"),
            passStatus = valueAt(headers, values, "合否")
        )
    }

    /**
     * Example: with headers [No., 科目] and values ["1"], 科目 maps to index 1, which is outside
     * values, so the result is "".
     */
    private fun valueAt(headers: List<String>, values: List<String>, header: String): String {
        val index = headers.indexOf(header)
        return if (index in values.indices) values[index] else ""
    }

    private fun debugResultConditions(doc: Document): String {
        return listOf(
            "title=${doc.title()}",
            "mainPortletTitle=${doc.selectFirst("#main-portlet-title span")?.text().orEmpty()}",
            "hasParentIframe=${doc.selectFirst("iframe#main-frame-if, iframe[name=portlet-body]") != null}",
            "hasSearchForm=${doc.getElementById("rishuSeisekiReferListForm") != null}",
            "tableCount=${doc.select("table").size}",
            "normalTableCount=${doc.select("table.normal").size}",
            "hasStudentInfoTable=${findStudentInfoTable(doc) != null}",
            "containsEmptyMessage=${doc.text().contains(EMPTY_RESULT_MESSAGE)}"
        ).joinToString(", ")
    }

    /**
     * Null becomes "", and each whitespace run, including newlines, becomes one space before
     * trimming: "  a \n b " gives "a b".
     */
    private fun normalizeSpaces(value: String?): String {
        return value.orEmpty().replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Returns the first single-quoted text assigned to _eventId.value, e.g. "search" from
     * "f._eventId.value = 'search';", or null if there is none.
     */
    private fun extractEventId(onclick: String): String? {
        return Regex("_eventId\\.value\\s*=\\s*'([^']+)'")
            .find(onclick)
            ?.groupValues
            ?.getOrNull(1)
    }

    private fun trace(message: String) {
        // Logs go to standard output with the tag prefix.
        println("[$TAG] $message")
    }
}
