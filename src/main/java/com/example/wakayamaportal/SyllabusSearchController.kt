/*
 * Saves a syllabus search request taken from an Intent as JSON under "syllabus_search" in the
 * "wakayama_tt" preferences, then injects JavaScript into a WebView to run that search on the
 * loaded page. saveSyllabusSearchFromIntent writes the entry, and maybeAutoSubmitSyllabusSearch
 * reads it on a later page load. The URL check through CampusWebSupport picks between filling the
 * form-based search page and driving the public syllabus page's search box. The entry is removed
 * only when an injected script returns true, so a page without the expected form or input keeps it
 * for the next load. Window flags set by the scripts stop one page from submitting or binding
 * twice.
 */
package com.example.wakayamaportal

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.webkit.WebView
import androidx.core.content.edit
import org.json.JSONObject

/**
 * Extends ContextWrapper so getSharedPreferences can be called directly on the wrapped context.
 */
class SyllabusSearchController(context: Context) : ContextWrapper(context) {
    /**
     * A null view, a missing or blank stored entry, or a page the script cannot handle all leave
     * the stored request untouched.
     */
    fun maybeAutoSubmitSyllabusSearch(view: WebView?) {
        if (view == null) return
        val prefs = getSharedPreferences("wakayama_tt", Context.MODE_PRIVATE)
        val searchJson = prefs.getString("syllabus_search", "")?.takeIf { it.isNotBlank() } ?: return
        val currentUrl = view.url.orEmpty()
        // The public syllabus page uses a different script, and the form script below is not run
        // for it.
        if (CampusWebSupport.isPublicSyllabusSearchUrl(currentUrl)) {
            maybeAutoSubmitPublicSyllabusSearch(view, searchJson, prefs)
            return
        }

        // JSONObject.quote turns the stored JSON into a JavaScript string literal, which
        // JSON.parse then decodes in the page. The script returns false when the flag is already
        // set, the JSON is invalid, the name is missing or no form is found. The form is looked up
        // by id, then by form name, then through the form owning the subject-name input. setValue
        // skips blank or absent values, so keys that were never saved leave their fields as the
        // page had them. The flag is set before the 120 ms delayed submit, and the page's noInput
        // function is used when it exists instead of form.submit.
        val script = """
            (function() {
                if (window.__pelbenixSyllabusSubmitted === '1') return false;
                var data = {};
                try {
                    data = JSON.parse(${JSONObject.quote(searchJson)});
                } catch (e) {
                    return false;
                }
                if (!data.name) return false;

                var form =
                    document.getElementById('jikanwariSearchForm') ||
                    document.forms['SearchForm'] ||
                    (document.querySelector('input[name="kaikoKamokunm"], #kaikoKamokunm') || {}).form;
                if (!form) return false;

                function field(name) {
                    return form.querySelector('[name="' + name + '"]') ||
                        form.querySelector('#' + name) ||
                        document.querySelector('[name="' + name + '"]') ||
                        document.querySelector('#' + name);
                }

                function setValue(name, value) {
                    if (value === undefined || value === null || String(value).trim() === '') return;
                    var el = field(name);
                    if (!el) return;
                    el.value = String(value).trim();
                }

                setValue('kaikoKamokunm', data.name);
                setValue('jikanwaricd', data.timetableCode);
                setValue('kyokannm', data.teacher);
                setValue('gakkiKubunCode', data.gakki);
                setValue('yobi', data.yobi);
                setValue('jigen', data.jigen);
                setValue('_displayCount', '100');
                setValue('_eventId', 'search');
                setValue('tabId', '0');
                setValue('s_no', '0');

                window.__pelbenixSyllabusSubmitted = '1';
                form.dataset.pelbenixSyllabusSubmitted = '1';
                setTimeout(function() {
                    if (typeof noInput === 'function') {
                        noInput(form.getAttribute('name') || 'SearchForm');
                    } else {
                        form.submit();
                    }
                }, 120);
                return true;
            })();
        """.trimIndent()

        // evaluateJavascript passes back the script result JSON-encoded, so a boolean true arrives
        // as the string "true".
        view.evaluateJavascript(script) { result ->
            if (result == "true") {
                prefs.edit { remove("syllabus_search") }
            }
        }
    }

    /**
     * Returns without touching the stored entry when the JSON cannot be parsed or the primary
     * query from CampusWebSupport is blank.
     */
    private fun maybeAutoSubmitPublicSyllabusSearch(
        view: WebView,
        searchJson: String,
        prefs: SharedPreferences
    ) {
        val data = runCatching { JSONObject(searchJson) }.getOrNull() ?: return
        val name = data.optString("name", "").trim()
        val teacher = data.optString("teacher", "").trim()
        val (primary, fallback) = CampusWebSupport.buildPublicSyllabusQueries(name, teacher)
        if (primary.isBlank()) return

        // Returns true as soon as the search input exists, either when it binds here or when it
        // was already bound, so the caller removes the entry before any search has run. Once the
        // user types into the input, the polling stops; ev.isTrusted ignores the input events this
        // script dispatches itself. Polling starts after 200 ms and repeats every 250 ms for at
        // most 80 attempts, about 20 s in all. Each attempt waits until the loading element is
        // hidden and either syllabusData is non-empty or the meta text contains the marker
        // character. After the primary search, the fallback query is tried only if the results
        // text shows the no-hit message and the fallback differs.
        val script = """
            (function() {
                var input = document.getElementById('searchInput');
                if (!input) return false;
                if (window.__pelbenixPublicSyllabusBound === '1') return true;
                window.__pelbenixPublicSyllabusBound = '1';
                var primary = ${JSONObject.quote(primary)};
                var fallback = ${JSONObject.quote(fallback)};
                var userEdited = false;
                input.addEventListener('input', function(ev) {
                    if (ev && ev.isTrusted) userEdited = true;
                });
                input.value = primary;
                var attempts = 0;
                function runWhenReady() {
                    if (userEdited) return;
                    attempts++;
                    var loading = document.getElementById('loading');
                    var loadingHidden = !loading || getComputedStyle(loading).display === 'none';
                    var meta = document.getElementById('searchMeta');
                    var hasData = (typeof syllabusData !== 'undefined' && Array.isArray(syllabusData) && syllabusData.length > 0) ||
                        (meta && meta.textContent && meta.textContent.indexOf('全') !== -1);
                    if (loadingHidden && hasData) {
                        input.value = primary;
                        if (typeof performSearch === 'function') {
                            performSearch();
                        } else {
                            input.dispatchEvent(new Event('input', { bubbles: true }));
                        }
                        var results = document.getElementById('results');
                        var noHit = results && results.textContent && results.textContent.indexOf('検索結果がありません') !== -1;
                        if (noHit && fallback && fallback !== primary) {
                            input.value = fallback;
                            if (typeof performSearch === 'function') {
                                performSearch();
                            } else {
                                input.dispatchEvent(new Event('input', { bubbles: true }));
                            }
                        }
                        return;
                    }
                    if (attempts < 80) {
                        setTimeout(runWhenReady, 250);
                    }
                }
                setTimeout(runWhenReady, 200);
                return true;
            })();
        """.trimIndent()

        view.evaluateJavascript(script) { result ->
            if (result == "true") {
                prefs.edit { remove("syllabus_search") }
            }
        }
    }

    /**
     * A missing or blank subject name returns early and keeps any request saved earlier.
     */
    fun saveSyllabusSearchFromIntent(intent: Intent?) {
        val name = intent?.getStringExtra("syllabus_subject_name")?.trim().orEmpty()
        if (name.isBlank()) return

        // Full-width and ASCII parentheses are stripped, so "（ABC）" becomes "ABC".
        val teacher = intent?.getStringExtra("syllabus_teacher_name")
            ?.replace("（", "")
            ?.replace("）", "")
            ?.replace("(", "")
            ?.replace(")", "")
            ?.trim()
            .orEmpty()
        val gakki = intent?.getStringExtra("syllabus_quarter_code")?.trim().orEmpty()
        val yobi = intent?.getStringExtra("syllabus_day_code")?.trim().orEmpty()
        val jigen = intent?.getStringExtra("syllabus_period_code")?.trim().orEmpty()
        val timetableCode = intent?.getStringExtra("syllabus_timetable_code")?.trim().orEmpty()

        // JSONに変換してSharedPreferencesに保存
        val json = buildString {
            // Name is always written, and the other keys only when non-blank; for example name
            // "Math" with only quarter code "1" gives {"name":"Math","gakki":"1"}.
            append("{\"name\":\"")
            append(escapeJson(name))
            append("\"")
            if (timetableCode.isNotBlank()) {
                append(",\"timetableCode\":\"")
                append(escapeJson(timetableCode))
                append("\"")
            }
            if (teacher.isNotBlank()) {
                append(",\"teacher\":\"")
                append(escapeJson(teacher))
                append("\"")
            }
            if (gakki.isNotBlank()) {
                append(",\"gakki\":\"")
                append(escapeJson(gakki))
                append("\"")
            }
            if (yobi.isNotBlank()) {
                append(",\"yobi\":\"")
                append(escapeJson(yobi))
                append("\"")
            }
            if (jigen.isNotBlank()) {
                append(",\"jigen\":\"")
                append(escapeJson(jigen))
                append("\"")
            }
            append("}")
        }

        // Overwrites any pending request, so only the most recent Intent is searched.
        getSharedPreferences("wakayama_tt", Context.MODE_PRIVATE).edit {
            putString("syllabus_search", json)
        }
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled again; a"b becomes a\"b.
     */
    private fun escapeJson(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\r", "\\r")
            .replace("\n", "\\n")
    }
}
