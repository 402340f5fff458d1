/*
 * Runs a hidden WebView that loads the portal page, injects a script into each finished page to
 * read one quarter's timetable as JSON, and then follows quarter links until no uncollected
 * quarter is pending. Every WebView callback shares one TimetableScrapeRun. That object holds the
 * page version counter, the processed URLs, the retry counts per URL, the collected quarters, the
 * pending quarter URLs and the Handler that carries retries, navigation and the overall timeout.
 * Callers see onScrapingStarted first, then one onQuarterPayload per newly collected quarter. The
 * run ends through failRun or completeRun, and each of those does nothing unless the run is still
 * active.
 */
package com.example.wakayamaportal.timetable

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.example.wakayamaportal.CampusWebViewCookies
import org.json.JSONArray
import org.json.JSONObject

/**
 * Composable entry point that hosts the scraper WebView. portalUrl is both the first page and the
 * origin that followed links must match. initialPageHtml, when given, is rendered in place of
 * fetching portalUrl. timeoutMillis bounds the whole run across all quarters, not each page.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun HiddenTimetableScraper(
    portalUrl: String,
    onScrapingStarted: () -> Unit,
    onQuarterPayload: (String) -> Unit,
    onScrapingFinished: (quartersFound: Int) -> Unit,
    onScraperDebug: (String) -> Unit,
    modifier: Modifier = Modifier,
    onScrapingFailed: (TimetableSyncFailure) -> Unit = {},
    initialPageHtml: String? = null,
    timeoutMillis: Long = 90_000
) {
    // The run state is remembered per portalUrl, so recompositions with the same URL keep the same
    // counters, sets and Handler instead of restarting the scrape.
    val run = remember(portalUrl) { TimetableScrapeRun() }

    // The factory builds and configures the WebView, and onRelease marks the run disposed, drops
    // every queued Handler task and destroys the view.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            WebView(ctx).apply {
                // CampusWebViewCookies.prepare receives the context and this view before any
                // setting is changed or any page is loaded.
                CampusWebViewCookies.prepare(ctx, this)
                // JavaScript must be on because every extraction goes through evaluateJavascript,
                // and DOM storage is enabled alongside it for the portal's own scripts.
                this.settings.javaScriptEnabled = true
                this.settings.domStorageEnabled = true
                // Images are not fetched; the injected script reads only text and markup.
                this.settings.loadsImagesAutomatically = false
                // A fixed desktop browser user-agent string is sent on every request, so the
                // portal serves the same markup it would give a desktop browser.
                this.settings.userAgentString =
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                        "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/135.0.0.0 Safari/537.36"
                // A plain WebChromeClient is installed with no overrides.
                this.webChromeClient = WebChromeClient()
                // The client turns page lifecycle events into run state changes and, on each
                // finished page, starts the extraction and navigation loop.
                this.webViewClient = object : WebViewClient() {
                    // Each new page load that starts while the run is active bumps pageVersion.
                    override fun onPageStarted(
                        view: WebView?,
                        url: String?,
                        favicon: Bitmap?
                    ) {
                        // Work captured for an older page compares its saved version against this
                        // counter and drops itself. For example, a retry captured at version 3 is
                        // ignored once a redirect has moved the counter to 4.
                        super.onPageStarted(view, url, favicon)
                        if (run.active) {
                            run.pageVersion += 1
                        }
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?
                    ) {
                        // Only failures of the top-level document end the run; failed subresources
                        // such as scripts or styles are ignored.
                        if (request?.isForMainFrame == true) {
                            failRun(run, this@apply, onScrapingFailed, TimetableSyncFailure.NETWORK)
                        }
                    }

                    override fun onReceivedHttpError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        errorResponse: WebResourceResponse?
                    ) {
                        // HTTP errors on subresources are ignored, the same as in onReceivedError.
                        if (request?.isForMainFrame != true) return
                        // A missing response yields status 0, which falls below the 400 threshold
                        // and so is ignored.
                        val statusCode = errorResponse?.statusCode ?: 0
                        if (statusCode >= 400) {
                            // 401 and 403 are reported as LOGIN_REQUIRED, and every other status
                            // of 400 or above is reported as NETWORK. For example, 403 gives
                            // LOGIN_REQUIRED and 502 gives NETWORK.
                            val failure = if (statusCode in listOf(401, 403)) {
                                TimetableSyncFailure.LOGIN_REQUIRED
                            } else {
                                TimetableSyncFailure.NETWORK
                            }
                            failRun(run, this@apply, onScrapingFailed, failure)
                        }
                    }

                    override fun onReceivedSslError(
                        view: WebView?,
                        handler: SslErrorHandler?,
                        error: SslError?
                    ) {
                        // Cancelling the handler stops the load for this certificate error, and
                        // the whole run then fails as NETWORK rather than waiting for the timeout.
                        handler?.cancel()
                        failRun(run, this@apply, onScrapingFailed, TimetableSyncFailure.NETWORK)
                    }

                    // Entry point of the per-page loop: it checks whether the finished page is
                    // worth inspecting, then runs inspectPage, which may retry, emit a payload,
                    // queue other quarters, navigate or finish.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // A null view or null URL ends handling here, because the script needs a
                        // view to run in and the URL is the key for retries and processed pages.
                        val currentView = view ?: return
                        val pageUrl = url.orEmpty().trim()
                        // The version is captured now so that inspectPage and its async callback
                        // can tell whether another navigation has started since this page
                        // finished.
                        val pageVersion = run.pageVersion
                        // Pages are skipped once the run is inactive, when their URL is blank, or
                        // when the same URL already produced a payload. A reload or repeat finish
                        // of a processed URL therefore does nothing.
                        if (!run.active || pageUrl.isBlank() || run.processedUrls.contains(pageUrl)) {
                            return
                        }

                        // Extracts the timetable of the shown quarter and links to the other quarters as JSON.
                        fun inspectPage() {
                            // This guard is checked again on every call, because inspectPage is
                            // also re-posted after a delay, and by then the run may have ended,
                            // the page may have changed or the URL may already be processed.
                            if (!run.active ||
                                run.pageVersion != pageVersion ||
                                run.processedUrls.contains(pageUrl)
                            ) {
                                return
                            }
                            // The script reads the #main-frame-if iframe document when it is
                            // reachable and falls back to the top document otherwise. It takes the
                            // quarter from the selected tab or the body text and walks the direct
                            // rows of table.rishu-koma. In each row, the first cell's number is
                            // the period and each later cell's zero-based index is the weekday.
                            // Each cell is tried with several line splits and up to three parsers,
                            // and placeholder cells are skipped. The script returns one JSON
                            // string holding the subjects, credit totals, quarterLinks and
                            // diagnostic fields.
                            currentView.evaluateJavascript(
                                """
                                (function() {
                                  function stripHtmlComments(value) {
                                    return (value || '').replace(/<!--[\s\S]*?-->/g, ' ');
                                  }

                                  function normalize(value) {
                                    return (value || '')
                                      .replace(/\u00a0/g, ' ')
                                      .replace(/[！-～]/g, function(ch) {
                                        return String.fromCharCode(ch.charCodeAt(0) - 65248);
                                      })
                                      .replace(/\r/g, '')
                                      .split('\n')
                                      .map(function(line) { return line.trim(); })
                                      .join('\n')
                                      .trim();
                                  }

                                  function parseNumber(value, fallback) {
                                    var match = normalize(value).match(/(\d+)/);
                                    return match ? parseInt(match[1], 10) : fallback;
                                  }

                                  function splitLinesFromNode(node) {
                                    if (!node) return [];
                                    var html = stripHtmlComments(node.innerHTML || '');
                                    var withBreaks = html
                                      .replace(/<br\s*\/?>/gi, '\n')
                                      .replace(/<\/p>/gi, '\n')
                                      .replace(/<\/div>/gi, '\n');
                                    var temp = document.createElement('div');
                                    temp.innerHTML = withBreaks;
                                    return normalize(temp.textContent || temp.innerText || '')
                                      .split('\n')
                                      .map(function(line) { return line.trim(); })
                                      .filter(function(line) { return line.length > 0; });
                                  }

                                  function extractTextFragmentsFromHtml(node) {
                                    if (!node) return [];
                                    var html = stripHtmlComments(node.innerHTML || '');
                                    var withBreaks = html
                                      .replace(/<br\s*\/?>/gi, '\n')
                                      .replace(/<\/p>/gi, '\n')
                                      .replace(/<\/div>/gi, '\n');
                                    var fragments = [];
                                    withBreaks.split('\n').forEach(function(chunk) {
                                      var temp = document.createElement('div');
                                      temp.innerHTML = chunk;
                                      var text = normalize(temp.textContent || temp.innerText || '');
                                      if (text) {
                                        fragments.push(text);
                                      }
                                    });
                                    return fragments;
                                  }

                                  function extractCreditsFromHtml(html) {
                                    if (!html) return 0;
                                    var compact = stripHtmlComments(html).replace(/\s+/g, ' ');
                                    var match = compact.match(/[（(]?\s*([0-9]+)\s*単位\s*[)）]?/);
                                    if (match) return parseInt(match[1], 10);
                                    match = compact.match(/(^|\s)([0-9]+)\s*単位(\s|$)/);
                                    if (match) return parseInt(match[2], 10);
                                    match = compact.match(/([0-9]+)\s*単位/);
                                    return match ? parseInt(match[1], 10) : 0;
                                  }

                                  function extractCreditsFromText(text) {
                                    if (!text) return 0;
                                    var normalized = normalize(text).replace(/\s+/g, ' ');
                                    var match = normalized.match(/[（(]?\s*([0-9]+)\s*単位\s*[)）]?/);
                                    return match ? parseInt(match[1], 10) : 0;
                                  }

                                  function extractCreditsFromNode(node) {
                                    if (!node) return 0;
                                    return extractCreditsFromText(node.innerText || node.textContent || '') ||
                                      extractCreditsFromHtml(node.innerHTML || '');
                                  }

                                  function isPlaceholderText(value) {
                                    var text = normalize(value).replace(/\s+/g, '');
                                    if (!text) return true;
                                    if (text === '未登録') return true;
                                    if (text.indexOf('未登録') >= 0) return true;
                                    return false;
                                  }

                                  function isCommentArtifact(line) {
                                    var text = normalize(line);
                                    if (!text) return true;
                                    if (isPlaceholderText(text)) return true;
                                    if (/^[-!>]+$/.test(text)) return true;
                                    if (text.indexOf('更新不可') >= 0) return true;
                                    if (text.indexOf('履修登録') >= 0) return true;
                                    if (text.indexOf('履修中止') >= 0) return true;
                                    if (text.indexOf('開講区分') >= 0) return true;
                                    if (text.indexOf('追加登録可能') >= 0) return true;
                                    return false;
                                  }

                                  function cleanLines(lines) {
                                    return (lines || []).map(function(line) {
                                      return normalize(line);
                                    }).filter(function(line) {
                                      return line && !isCommentArtifact(line);
                                    });
                                  }

                                  function pickBestLines(textLines, htmlLines, splitLines) {
                                    var candidates = [htmlLines || [], textLines || [], splitLines || []]
                                      .filter(function(lines) { return lines.length > 0; });
                                    if (!candidates.length) return [];

                                    var withCredits = candidates.find(function(lines) {
                                      return lines.some(function(line) {
                                        return /[（(]?\s*\d+\s*単位\s*[)）]?/.test(line);
                                      });
                                    });
                                    if (withCredits) return withCredits;

                                    return candidates.sort(function(a, b) {
                                      return b.length - a.length;
                                    })[0];
                                  }

                                  function buildLooseSubject(lines, fallbackCredits) {
                                    var filtered = cleanLines(lines);
                                    if (!filtered.length) return null;

                                    var codePattern = /^[A-Za-z][A-Za-z0-9_]+$/;
                                    var creditPattern = /[（(]?\s*\d+\s*単位\s*[)）]?/;

                                    var timetableCode = filtered.find(function(line) { return codePattern.test(line); }) || '';
                                    var credits = filtered.find(function(line) { return creditPattern.test(line); });
                                    var titleCandidates = filtered.filter(function(line) {
                                      return !codePattern.test(line) && !creditPattern.test(line);
                                    });
                                    if (!titleCandidates.length) return null;

                                    var title = titleCandidates[0];
                                    if (isPlaceholderText(title)) return null;
                                    var teacher = titleCandidates.length > 1 ? titleCandidates[titleCandidates.length - 1] : '';
                                    return {
                                      timetableCode: timetableCode,
                                      title: title,
                                      teacher: teacher === title ? '' : teacher,
                                      credits: credits ? parseNumber(credits, 0) : (fallbackCredits || 0),
                                    };
                                  }

                                  function hasMeaningfulText(node) {
                                    if (!node) return false;
                                    var text = normalize(node.innerText || node.textContent || '');
                                    if (isPlaceholderText(text)) return false;
                                    var meaningfulLines = cleanLines(
                                      text.split('\n').map(function(line) {
                                        return line.trim();
                                      })
                                    );
                                    return meaningfulLines.length > 0;
                                  }

                                  function findContentNode(cell) {
                                    if (!cell) return null;
                                    var innerTable = cell.querySelector('.rishu-koma-inner');
                                    if (innerTable) {
                                      var innerCandidates = Array.from(innerTable.querySelectorAll('td')).filter(function(td) {
                                        return !td.querySelector('td') && hasMeaningfulText(td);
                                      }).sort(function(a, b) {
                                        return normalize(b.innerText || '').length - normalize(a.innerText || '').length;
                                      });
                                      if (innerCandidates.length > 0) return innerCandidates[0];
                                    }

                                    var descendants = Array.from(cell.querySelectorAll('td')).filter(function(td) {
                                      return td !== cell && !td.querySelector('td') && hasMeaningfulText(td);
                                    }).sort(function(a, b) {
                                      return normalize(b.innerText || '').length - normalize(a.innerText || '').length;
                                    });
                                    if (descendants.length > 0) {
                                      return descendants[0];
                                    }

                                    return hasMeaningfulText(cell) ? cell : null;
                                  }

                                  function parseSubjectFromLines(lines, rawText, rawHtml, fallbackCredits) {
                                    var filtered = cleanLines(lines);
                                    if (!filtered.length) return null;

                                    var timetableCode = '';
                                    var title = '';
                                    var teacher = '';
                                    var credits = 0;

                                    var codeIndex = filtered.findIndex(function(line) {
                                      return /^[A-Za-z][A-Za-z0-9_]+$/.test(line);
                                    });
                                    if (codeIndex >= 0) {
                                      timetableCode = filtered[codeIndex];
                                    }

                                    var creditIndex = filtered.findIndex(function(line) {
                                      return /[（(]?\s*\d+\s*単位\s*[)）]?/.test(line);
                                    });
                                    if (creditIndex >= 0) {
                                      credits = parseNumber(filtered[creditIndex], 0);
                                    }

                                    if (codeIndex >= 0) {
                                      var titleCandidates = filtered.slice(codeIndex + 1, creditIndex >= 0 ? creditIndex : filtered.length);
                                      if (titleCandidates.length > 0) {
                                        title = titleCandidates.join(" ").trim();
                                      }
                                    }

                                    if (!title) {
                                      var firstMeaningful = filtered.find(function(line) {
                                        return !/^[A-Za-z][A-Za-z0-9_]+$/.test(line) && !/[（(]?\s*\d+\s*単位\s*[)）]?/.test(line);
                                      });
                                      title = firstMeaningful || '';
                                    }

                                    if (creditIndex >= 0) {
                                      var teacherCandidates = filtered.slice(creditIndex + 1).filter(function(line) {
                                        return line !== title;
                                      });
                                      if (teacherCandidates.length > 0) {
                                        teacher = teacherCandidates[0];
                                      }
                                    }

                                    if (!teacher) {
                                      var fallbackTeacher = filtered.slice().reverse().find(function(line) {
                                        return line !== title &&
                                          line !== timetableCode &&
                                          !/[（(]?\s*\d+\s*単位\s*[)）]?/.test(line);
                                      });
                                      teacher = fallbackTeacher || '';
                                    }

                                    if (!credits) {
                                      credits = extractCreditsFromHtml(rawHtml);
                                    }

                                    if ((!title || title === '-->') && rawText) {
                                      var compact = normalize(rawText).replace(/\s+/g, ' ').trim();
                                      var flatMatch = compact.match(/^(?:([A-Za-z][A-Za-z0-9_]+)\s+)?(.+?)\s*[（(]?\s*(\d+)\s*単位\s*[)）]?\s*(.+)?$/);
                                        if (flatMatch) {
                                          timetableCode = timetableCode || (flatMatch[1] || '');
                                          title = flatMatch[2] || title;
                                          credits = credits || parseInt(flatMatch[3], 10);
                                          teacher = teacher || (flatMatch[4] || '');
                                        }
                                      }

                                    if (!credits && fallbackCredits) {
                                      credits = fallbackCredits;
                                    }

                                    title = normalize(title);
                                    teacher = normalize(teacher).replace(/[()（）]/g, '').trim();

                                    if (!title || isPlaceholderText(title) || isCommentArtifact(title)) {
                                      return null;
                                    }

                                    return {
                                      timetableCode: timetableCode,
                                      title: title,
                                      teacher: teacher,
                                      credits: credits
                                    };
                                  }

                                  function directRows(table) {
                                    if (!table) return [];
                                    if (table.tBodies && table.tBodies.length > 0) {
                                      return Array.from(table.tBodies[0].children).filter(function(node) {
                                        return node && node.tagName === 'TR';
                                      });
                                    }
                                    return Array.from(table.children).filter(function(node) {
                                      return node && node.tagName === 'TR';
                                    });
                                  }

                                  function resolveUrl(url) {
                                    if (!url) return '';
                                    try {
                                      return new URL(url, location.href).href;
                                    } catch (e) {
                                      return url;
                                    }
                                  }

                                  function extractFlowExecutionKey(doc) {
                                    var input = doc.querySelector('input[name="_flowExecutionKey"]');
                                    if (input && input.value) return input.value;

                                    var link = Array.from(doc.querySelectorAll('a[href*="_flowExecutionKey="]')).find(function(anchor) {
                                      return !!anchor.href;
                                    });
                                    if (link && link.href) {
                                      var match = link.href.match(/[?&]_flowExecutionKey=([^&#]+)/);
                                      if (match) return decodeURIComponent(match[1]);
                                    }

                                    try {
                                      var currentHref = doc.location ? doc.location.href : location.href;
                                      var currentMatch = currentHref.match(/[?&]_flowExecutionKey=([^&#]+)/);
                                      if (currentMatch) return decodeURIComponent(currentMatch[1]);
                                    } catch (e) {
                                      return '';
                                    }

                                    return '';
                                  }

                                  function buildQuarterSearchUrl(flowExecutionKey, quarterNumber) {
                                    var quarterCodes = { 1: 4, 2: 5, 3: 6, 4: 7 };
                                    if (!flowExecutionKey || !quarterCodes[quarterNumber]) return '';
                                    return resolveUrl(
                                      '/campusweb/campussquare.do?_flowExecutionKey=' +
                                        encodeURIComponent(flowExecutionKey) +
                                        '&_eventId=search&gakkiKbnCode=' +
                                        quarterCodes[quarterNumber]
                                    );
                                  }

                                  var iframe = document.querySelector('#main-frame-if');
                                  var sourceDoc = document;
                                  var iframeUrl = iframe ? (iframe.getAttribute('src') || '') : '';
                                  var iframePresent = !!iframe;
                                  var iframeLoaded = false;

                                  if (iframe) {
                                    try {
                                      if (iframe.contentDocument && iframe.contentDocument.body) {
                                        sourceDoc = iframe.contentDocument;
                                        iframeLoaded = normalize(iframe.contentDocument.body.innerText || '').length > 0;
                                      }
                                    } catch (e) {
                                      sourceDoc = document;
                                    }
                                  }

                                  var bodyText = sourceDoc.body ? sourceDoc.body.innerText : '';
                                  var selectedTab = sourceDoc.querySelector('.rishu-tab-sel');
                                  var quarterText = selectedTab ? selectedTab.innerText : '';
                                  if (!quarterText) {
                                    var quarterMatchInBody = bodyText.match(/第\s*([0-9]+)\s*クォーター/);
                                    quarterText = quarterMatchInBody ? quarterMatchInBody[0] : '';
                                  }
                                  var quarter = parseNumber(quarterText, 0);
                                  var yearMatch = bodyText.match(/(\d{4})年度/);
                                  var year = yearMatch ? parseInt(yearMatch[1], 10) : 2026;
                                  var bodySnippet = normalize(bodyText).replace(/\n+/g, ' ').substring(0, 140);
                                  var hasLoginForm = !!sourceDoc.querySelector('input[type="password"], form[action*="login"], form[name*="Login"]');
                                  var hasTimetable = !!sourceDoc.querySelector('table.rishu-koma');

                                  var quarterLabel = quarter > 0 ? ('第' + quarter + 'クォーター') : '';
                                  var semesterLabel = (quarter === 1 || quarter === 2) ? '前期' : '後期';
                                  var capTable = Array.from(sourceDoc.querySelectorAll('table')).find(function(table) {
                                    var rows = directRows(table);
                                    if (rows.length < 3) return false;
                                    var row0 = normalize(rows[0].innerText || '');
                                    var row1 = normalize(rows[1].innerText || '');
                                    var row2 = normalize(rows[2].innerText || '');
                                    return row0.indexOf('単位数') >= 0 &&
                                      (!quarterLabel || row0.indexOf(quarterLabel) >= 0) &&
                                      row1.indexOf('履修上限') >= 0 &&
                                      row2.indexOf('登録単位') >= 0;
                                  });

                                  var quarterLimitCredits = 25;
                                  var quarterCredits = 0;
                                  if (capTable) {
                                    var capRows = directRows(capTable);
                                    var headerCells = capRows.length > 0 ? Array.from(capRows[0].children || []).filter(function(node) {
                                      return node.tagName === 'TH' || node.tagName === 'TD';
                                    }) : [];
                                    var quarterColumnIndex = headerCells.findIndex(function(cell) {
                                      return normalize(cell.innerText).indexOf(quarterLabel) >= 0;
                                    });
                                    var quarterValueIndex = quarterColumnIndex > 0 ? quarterColumnIndex - 1 : 0;
                                    var limitRowCells = capRows.length > 1 ? Array.from(capRows[1].children || []).filter(function(node) {
                                      return node.tagName === 'TD';
                                    }) : [];
                                    var registeredRowCells = capRows.length > 2 ? Array.from(capRows[2].children || []).filter(function(node) {
                                      return node.tagName === 'TD';
                                    }) : [];
                                    quarterLimitCredits = parseNumber(limitRowCells[quarterValueIndex] ? limitRowCells[quarterValueIndex].innerText : '', 25);
                                    quarterCredits = parseNumber(registeredRowCells[quarterValueIndex] ? registeredRowCells[quarterValueIndex].innerText : '', quarterCredits);
                                  }

                                  if (!quarterCredits && quarterLabel) {
                                    var capBlockPattern = new RegExp(
                                      '単位数[\\s\\S]*?' + quarterLabel + '[\\s\\S]*?' + semesterLabel +
                                      '[\\s\\S]*?履修上限[\\s\\S]*?(\\d+)\\s*単位[\\s\\S]*?(\\d+)\\s*単位' +
                                      '[\\s\\S]*?登録単位[\\s\\S]*?(\\d+)\\s*単位[\\s\\S]*?(\\d+)\\s*単位'
                                    );
                                    var capBlockMatch = bodyText.match(capBlockPattern);
                                    if (capBlockMatch) {
                                      quarterLimitCredits = parseInt(capBlockMatch[1], 10) || quarterLimitCredits;
                                      quarterCredits = parseInt(capBlockMatch[3], 10) || quarterCredits;
                                    }
                                  }

                                  var semesterMatch = bodyText.match(/年間登録単位[\s\S]*?単位数[\s\S]*?(\d+)\s*単位/);
                                  var remoteMatch = bodyText.match(/遠隔授業取得[\s\S]*?単位数合計[\s\S]*?(\d+)\s*単位/);
                                  var subjectCountMatch = bodyText.match(/科目[\s\S]*?(\d+)\s*件/);
                                  var semesterCredits = semesterMatch ? parseInt(semesterMatch[1], 10) : 0;
                                  var remoteCredits = remoteMatch ? parseInt(remoteMatch[1], 10) : 0;
                                  var subjectCount = subjectCountMatch ? parseInt(subjectCountMatch[1], 10) : 0;
                                  var timetableRowCount = 0;
                                  var extractedCellCount = 0;
                                  var sampleCellText = '';
                                  var sampleCellHtml = '';
                                  var targetCellText = '';
                                  var targetCellHtml = '';
                                  var targetCellLines = '';
                                  var targetCellParsed = '';
                                  var targetCellNode = '';
                                  var targetRowSnapshot = '';

                                  var subjects = [];
                                  var timetable = sourceDoc.querySelector('table.rishu-koma');
                                  if (timetable) {
                                    var rows = directRows(timetable);
                                    timetableRowCount = rows.length;
                                    rows.forEach(function(row) {
                                      var rowCells = Array.from(row.children || []).filter(function(node) {
                                        return node.tagName === 'TD' || node.tagName === 'TH';
                                      });
                                      if (!rowCells.length) return;
                                      var periodCell = rowCells[0];
                                      var period = parseNumber(periodCell ? periodCell.innerText : '', 0);
                                      if (!period) {
                                        var rowMatch = normalize(row.innerText || '').match(/(\d+)\s*限/);
                                        period = rowMatch ? parseInt(rowMatch[1], 10) : 0;
                                      }
                                      if (!period) return;

                                      var cells = rowCells.slice(1);
                                      if (quarter === 1 && period === 1) {
                                        targetRowSnapshot = cells.map(function(periodCell, index) {
                                          var snapshotText = normalize(periodCell.innerText || '').replace(/\n+/g, ' ');
                                          if (!snapshotText) snapshotText = '(empty)';
                                          return index + ':' + snapshotText.substring(0, 40);
                                        }).join(' | ');
                                      }
                                      cells.forEach(function(cell, weekday) {
                                        extractedCellCount += 1;
                                        var isTargetCell = quarter === 1 && weekday === 3 && period === 1;
                                        var contentNode = findContentNode(cell);
                                        var rawText = normalize(contentNode ? contentNode.innerText : cell.innerText);
                                        if (isTargetCell) {
                                          targetCellNode = contentNode ? 'content-node' : 'cell';
                                          targetCellText = rawText || normalize(cell.innerText || '');
                                          targetCellHtml = stripHtmlComments((contentNode ? contentNode.innerHTML : cell.innerHTML) || '')
                                            .replace(/\s+/g, ' ')
                                            .substring(0, 300);
                                        }
                                        if (isPlaceholderText(rawText)) return;
                                        if (!sampleCellText) {
                                          sampleCellText = rawText.replace(/\n+/g, ' ').substring(0, 120);
                                        }
                                        if (!sampleCellHtml) {
                                          sampleCellHtml = stripHtmlComments((contentNode ? contentNode.innerHTML : cell.innerHTML) || '')
                                            .replace(/\s+/g, ' ')
                                            .substring(0, 220);
                                        }

                                        var rawHtml = stripHtmlComments((contentNode ? contentNode.innerHTML : cell.innerHTML) || '');
                                        var cellText = normalize(cell.innerText || '');
                                        var textLines = cleanLines(
                                          rawText
                                            .split('\n')
                                            .map(function(line) { return line.trim(); })
                                            .filter(function(line) { return line.length > 0; })
                                        );
                                        var htmlLines = cleanLines(extractTextFragmentsFromHtml(contentNode || cell));
                                        var splitLines = cleanLines(splitLinesFromNode(contentNode || cell));
                                        var cellTextLines = cleanLines(
                                          cellText
                                            .split('\n')
                                            .map(function(line) { return line.trim(); })
                                            .filter(function(line) { return line.length > 0; })
                                        );
                                        var cellHtmlLines = cleanLines(extractTextFragmentsFromHtml(cell));
                                        var lines = pickBestLines(textLines, htmlLines, splitLines);
                                        var fallbackCredits = extractCreditsFromNode(contentNode) ||
                                          extractCreditsFromNode(cell) ||
                                          extractCreditsFromText(rawText) ||
                                          extractCreditsFromHtml(rawHtml) ||
                                          extractCreditsFromHtml(stripHtmlComments(cell.innerHTML || '')) ||
                                          extractCreditsFromText(cell.innerText || '');

                                        if (!lines.length || isPlaceholderText(lines[0])) {
                                          lines = pickBestLines(cellTextLines, cellHtmlLines, cleanLines(splitLinesFromNode(cell)));
                                          rawText = cellText;
                                          rawHtml = stripHtmlComments(cell.innerHTML || '');
                                        }
                                        if (isTargetCell) {
                                          targetCellLines = lines.join(' | ');
                                        }
                                        if (!lines.length || isPlaceholderText(lines[0])) return;

                                        var parsed = parseSubjectFromLines(lines, rawText, rawHtml, fallbackCredits);
                                        if (!parsed) {
                                          parsed = parseSubjectFromLines(
                                            pickBestLines(cellTextLines, cellHtmlLines, cleanLines(splitLinesFromNode(cell))),
                                            cellText,
                                            stripHtmlComments(cell.innerHTML || ''),
                                            fallbackCredits
                                          );
                                        }
                                        if (!parsed) {
                                          parsed = buildLooseSubject(cellHtmlLines.length ? cellHtmlLines : cellTextLines, fallbackCredits);
                                        }
                                        if (isTargetCell && parsed) {
                                          targetCellParsed = [
                                            parsed.title || '',
                                            parsed.teacher || '',
                                            String(parsed.credits || 0)
                                          ].join(' / ');
                                        }
                                        if (!parsed) return;
                                        var timetableCode = parsed.timetableCode || '';
                                        var title = parsed.title || '';
                                        var credits = parsed.credits || 0;
                                        var teacher = parsed.teacher || '';

                                        var isRemote = /^[◆◇]/.test(title) || title.indexOf('遠') === 0;

                                        if (isRemote) {
                                          title = title.replace(/^[◆◇]+/, '').replace(/^遠/, '').trim();
                                        }

                                        if (!title || isPlaceholderText(title)) return;

                                        subjects.push({
                                          id: quarter + '_' + weekday + '_' + period + '_' + timetableCode,
                                          title: title,
                                          teacher: teacher,
                                          timetableCode: timetableCode,
                                          classroom: '',
                                          weekday: weekday,
                                          period: period,
                                          credits: credits,
                                          quarter: quarter,
                                          isRemote: isRemote
                                        });
                                      });
                                    });
                                  }

                                  var quarterLinks = Array.from(sourceDoc.querySelectorAll('a')).map(function(anchor) {
                                    var label = normalize(anchor.textContent);
                                    var match = label.match(/第(\d)クォーター/);
                                    return {
                                      quarter: match ? parseInt(match[1], 10) : 0,
                                      url: resolveUrl(anchor.href || '')
                                    };
                                  }).filter(function(item) {
                                    return item.quarter > 0 && item.url;
                                  });

                                  var flowExecutionKey = extractFlowExecutionKey(sourceDoc);
                                  if (flowExecutionKey) {
                                    [1, 2, 3, 4].forEach(function(targetQuarter) {
                                      if (targetQuarter === quarter) return;
                                      var alreadyPresent = quarterLinks.some(function(item) {
                                        return item.quarter === targetQuarter;
                                      });
                                      if (alreadyPresent) return;

                                      var generatedUrl = buildQuarterSearchUrl(flowExecutionKey, targetQuarter);
                                      if (generatedUrl) {
                                        quarterLinks.push({
                                          quarter: targetQuarter,
                                          url: generatedUrl
                                        });
                                      }
                                    });
                                  }

                                  return JSON.stringify({
                                    year: year,
                                    quarter: quarter,
                                    pageTitle: sourceDoc.title || document.title || '',
                                    pageUrl: (function() {
                                      try { return sourceDoc.location ? sourceDoc.location.href : location.href; }
                                      catch (e) { return location.href || ''; }
                                    })(),
                                    bodySnippet: bodySnippet,
                                    hasLoginForm: hasLoginForm,
                                    hasTimetable: hasTimetable,
                                    iframePresent: iframePresent,
                                    iframeLoaded: iframeLoaded,
                                    iframeUrl: iframeUrl,
                                    timetableRowCount: timetableRowCount,
                                    extractedCellCount: extractedCellCount,
                                    extractedSubjectCount: subjects.length,
                                    sampleCellText: sampleCellText,
                                    sampleCellHtml: sampleCellHtml,
                                    targetCellText: targetCellText,
                                    targetCellHtml: targetCellHtml,
                                    targetCellLines: targetCellLines,
                                    targetCellParsed: targetCellParsed,
                                    targetCellNode: targetCellNode,
                                    targetRowSnapshot: targetRowSnapshot,
                                    flowExecutionKey: flowExecutionKey,
                                    subjectCount: subjectCount || subjects.length,
                                    quarterCredits: quarterCredits,
                                    semesterCredits: semesterCredits,
                                    remoteCredits: remoteCredits,
                                    quarterLimitCredits: quarterLimitCredits,
                                    subjects: subjects,
                                    quarterLinks: quarterLinks
                                  });
                                })();
                                """.trimIndent()
                            ) { rawJson ->
                                if (!run.active ||
                                    run.pageVersion != pageVersion ||
                                    run.processedUrls.contains(pageUrl)
                                ) {
                                    // The same three checks run again after the asynchronous
                                    // result arrives, because a navigation, a failure or an
                                    // earlier callback for this URL may have happened while the
                                    // script was running.
                                    return@evaluateJavascript
                                }

                                // The script returns a string, so WebView hands back a
                                // JSON-encoded string literal. Decoding unwraps that literal to
                                // the JSON object text, and that text is also what
                                // onQuarterPayload forwards.
                                val payload = decodeEvaluateJavascriptResult(rawJson)
                                // A payload that is not valid JSON becomes null and falls into the
                                // retry path below, the same as a page that is not ready.
                                val json = payload
                                    ?.let { jsonString -> runCatching { JSONObject(jsonString) }.getOrNull() }

                                // A password field or login form means the session is not valid,
                                // so the run fails at once with LOGIN_REQUIRED and no retries are
                                // spent.
                                if (json?.optBoolean("hasLoginForm") == true) {
                                    failRun(run, this@apply, onScrapingFailed, TimetableSyncFailure.LOGIN_REQUIRED)
                                    return@evaluateJavascript
                                }

                                // A missing or non-numeric quarter reads as 0, which is outside
                                // 1..4 and so marks the page unusable.
                                val quarter = json?.optInt("quarter") ?: 0
                                // A page is usable only if table.rishu-koma exists, the quarter is
                                // between 1 and 4, the table has at least one direct row, and at
                                // least one cell after a numbered period column was visited. A
                                // table whose rows carry no period number therefore counts as
                                // unusable, even if it has cells.
                                val hasUsableTimetable =
                                    json != null &&
                                        json.optBoolean("hasTimetable") &&
                                        quarter in 1..4 &&
                                        json.optInt("timetableRowCount") > 0 &&
                                        json.optInt("extractedCellCount") > 0

                                if (json == null || !hasUsableTimetable) {
                                    // The page may still be rendering; poll again before giving up.
                                    val retryCount = run.retries[pageUrl] ?: 0
                                    // Each URL gets up to 20 re-inspections spaced 400 ms apart,
                                    // about 8 seconds plus script time. On the 21st unusable
                                    // result the run fails with NO_TIMETABLE. Counts are keyed by
                                    // the trimmed page URL, so different quarter URLs have
                                    // separate budgets.
                                    if (retryCount < 20) {
                                        run.retries[pageUrl] = retryCount + 1
                                        // The retry re-posts inspectPage itself, which re-runs the
                                        // whole script against the current DOM with the same
                                        // captured pageUrl and pageVersion.
                                        run.handler.postDelayed(::inspectPage, 400)
                                    } else {
                                        failRun(run, this@apply, onScrapingFailed, TimetableSyncFailure.NO_TIMETABLE)
                                    }
                                    return@evaluateJavascript
                                }

                                // Diagnostics are emitted only for usable pages, once per URL,
                                // before the payload is forwarded.
                                onScraperDebug(formatDiagnostic(json))

                                // The URL is marked processed before any link is followed, so a
                                // later onPageFinished or a stray retry for it returns early. Its
                                // retry count is cleared because it will never be used again.
                                run.processedUrls.add(pageUrl)
                                run.retries.remove(pageUrl)

                                // Adding to the quarter set reports whether the quarter is new, so
                                // a second URL that shows an already collected quarter emits no
                                // duplicate payload. The payload cannot be null here, because a
                                // non-null json was parsed from it.
                                if (run.quarters.add(quarter)) {
                                    // Subject ids follow quarter_weekday_period_code. For example,
                                    // quarter 2, the third day column (index 2), period 4 and code
                                    // X1 give 2_2_4_X1.
                                    onQuarterPayload(checkNotNull(payload))
                                }
                                // Any queued URL for the quarter just collected is dropped,
                                // because that quarter no longer needs a visit.
                                run.pending.remove(quarter)

                                // quarterLinks holds anchors whose text names a quarter number.
                                // When a flow execution key was found, it also holds generated
                                // search URLs for the other quarters 1–4 that had no anchor.
                                val quarterLinks = json.optJSONArray("quarterLinks") ?: JSONArray()
                                // Followed links must share the scheme and host of portalUrl, so
                                // navigation never leaves the portal's origin.
                                val baseUri = Uri.parse(portalUrl)
                                for (index in 0 until quarterLinks.length()) {
                                    val item = quarterLinks.optJSONObject(index) ?: continue
                                    val nextQuarter = item.optInt("quarter", 0)
                                    val nextUrl = item.optString("url").trim()
                                    val uri = runCatching { Uri.parse(nextUrl) }.getOrNull()
                                    // A link is skipped if its quarter is outside 1..4, if that
                                    // quarter is already collected, if the URL cannot be parsed,
                                    // if its scheme or host differs from the portal's, or if the
                                    // exact URL string was already processed.
                                    if (nextQuarter !in 1..4 ||
                                        run.quarters.contains(nextQuarter) ||
                                        uri == null ||
                                        uri.scheme != baseUri.scheme ||
                                        uri.host != baseUri.host ||
                                        run.processedUrls.contains(nextUrl)
                                    ) {
                                        continue
                                    }
                                    // Queuing is keyed by quarter, so when a page offers two URLs
                                    // for the same quarter, the later one in the array replaces
                                    // the earlier one.
                                    run.pending[nextQuarter] = nextUrl
                                }

                                // The next target is the first pending entry whose quarter is
                                // still missing, following the pending map's own iteration order.
                                val nextEntry = run.pending.entries
                                    .firstOrNull { !run.quarters.contains(it.key) }
                                // An empty queue means every reachable quarter has been collected
                                // or ruled out. The run then completes with the number of distinct
                                // quarters gathered.
                                if (nextEntry == null) {
                                    completeRun(run, onScrapingFinished)
                                } else {
                                    // The entry is removed before loading, so the same quarter is
                                    // not picked again if this page's callback somehow runs twice.
                                    run.pending.remove(nextEntry.key)
                                    // Navigation is posted to the Handler, so it runs after this
                                    // callback returns. Active is checked again because a failure
                                    // or the timeout may end the run before the task runs, and
                                    // failRun and completeRun both clear the Handler queue.
                                    run.handler.post {
                                        if (run.active) {
                                            currentView.loadUrl(nextEntry.value)
                                        }
                                    }
                                }
                            }
                        }

                        // The first inspection runs immediately; later ones come only from the
                        // retry path above.
                        inspectPage()
                    }
                }
                // onScrapingStarted fires once from the factory, before the timeout is armed and
                // before any page is requested.
                onScrapingStarted()
                // This one delayed task is the deadline for the whole multi-quarter run, 90
                // seconds by default. failRun and completeRun remove it together with every other
                // queued task, so it only fires if the run is still going.
                run.handler.postDelayed({
                    failRun(run, this@apply, onScrapingFailed, TimetableSyncFailure.TIMEOUT)
                }, timeoutMillis)
                // With prefetched HTML, the markup is rendered with portalUrl as its base URL, so
                // relative links in it resolve against the portal instead of being fetched again.
                if (initialPageHtml != null) {
                    loadDataWithBaseURL(
                        portalUrl,
                        initialPageHtml,
                        "text/html",
                        "UTF-8",
                        null
                    )
                } else {
                    this.loadUrl(portalUrl)
                }
            }
        },
        onRelease = { webView ->
            run.disposed = true
            run.handler.removeCallbacksAndMessages(null)
            webView.stopLoading()
            webView.destroy()
        }
    )
}

/**
 * Common failure exit shared by the error callbacks, the timeout, the login check and the retry
 * limit. It stops loading but leaves the WebView alive, since destroying it belongs to onRelease.
 */
private fun failRun(
    run: TimetableScrapeRun,
    webView: WebView,
    onScrapingFailed: (TimetableSyncFailure) -> Unit,
    failure: TimetableSyncFailure
) {
    // Once the run is inactive, later failures are ignored, so a timeout after completion or a
    // second network error reports nothing more.
    if (!run.active) return

    run.finished = true
    // Clearing the Handler with a null token drops the pending timeout, any queued retries and any
    // posted navigation in one step.
    run.handler.removeCallbacksAndMessages(null)
    // Loading is stopped after the queue is cleared, so no further page of this run starts from a
    // queued task.
    webView.stopLoading()
    onScrapingFailed(failure)
}

/**
 * Success exit reached when no pending quarter remains; like failRun, it does nothing for a run
 * that is no longer active.
 */
private fun completeRun(
    run: TimetableScrapeRun,
    onFinished: (Int) -> Unit
) {
    if (!run.active) return

    run.finished = true
    // Removing all callbacks here also cancels the overall timeout, so a finished run cannot later
    // be reported as TIMEOUT.
    run.handler.removeCallbacksAndMessages(null)
    // The reported count is the number of distinct quarters emitted. For example, collecting
    // quarters 1, 3 and 4 reports 3.
    onFinished(run.quarters.size)
}

/**
 * Turns the raw evaluateJavascript result into the string the script returned. A null or blank
 * result, or the literal text null, gives null, which the caller treats as an unusable page.
 */
private fun decodeEvaluateJavascriptResult(rawResult: String?): String? {
    if (rawResult.isNullOrBlank() || rawResult == "null") return null
    // The quoted literal is wrapped in brackets so org.json parses it as a one-element array and
    // unescapes it. For example, the raw text "{\"quarter\":1}" including its quotes becomes
    // {"quarter":1}. If parsing throws, the raw text is returned unchanged.
    return runCatching {
        JSONArray("[$rawResult]").getString(0)
    }.getOrElse { rawResult }
}

/**
 * Builds the debug text for one usable page. It is one summary line of slash-separated key=value
 * pairs, then optional labelled lines for every non-blank detail field. Absent fields read as
 * empty strings, false or 0.
 */
private fun formatDiagnostic(json: JSONObject): String = buildString {
    val pageTitle = json.optString("pageTitle")
    val pageUrl = json.optString("pageUrl")
    // The key read here is the page's quarter number, as computed by the script.
    val quarterCount = json.optInt("quarter", 0)
    // This link count includes generated search URLs, not just anchors found on the page.
    val linkCount = json.optJSONArray("quarterLinks")?.length() ?: 0
    val hasTimetable = json.optBoolean("hasTimetable")
    val rowCount = json.optInt("timetableRowCount", 0)
    val cellCount = json.optInt("extractedCellCount", 0)
    val subjectCount = json.optInt("extractedSubjectCount", 0)
    val hasLoginForm = json.optBoolean("hasLoginForm")
    val iframePresent = json.optBoolean("iframePresent")
    val iframeLoaded = json.optBoolean("iframeLoaded")
    val iframeUrl = json.optString("iframeUrl")
    val sampleCellText = json.optString("sampleCellText")
    val sampleCellHtml = json.optString("sampleCellHtml")
    val targetCellText = json.optString("targetCellText")
    val targetCellHtml = json.optString("targetCellHtml")
    val targetCellLines = json.optString("targetCellLines")
    val targetCellParsed = json.optString("targetCellParsed")
    val targetCellNode = json.optString("targetCellNode")
    val targetRowSnapshot = json.optString("targetRowSnapshot")
    val bodySnippet = json.optString("bodySnippet")

    // With a title, quarter 2, three links, 7 rows, 30 cells and 12 subjects, the summary reads
    // title=… / quarter=2 / links=3 / table=yes / rows=7 / cells=30 / subjects=12 / login=no,
    // followed by the two iframe flags.
    append("title=")
    // A blank page title is shown as (none), so the summary always has a value after title=.
    append(pageTitle.ifBlank { "(none)" })
    append(" / quarter=")
    append(quarterCount)
    append(" / links=")
    append(linkCount)
    append(" / table=")
    append(if (hasTimetable) "yes" else "no")
    append(" / rows=")
    append(rowCount)
    append(" / cells=")
    append(cellCount)
    append(" / subjects=")
    append(subjectCount)
    append(" / login=")
    append(if (hasLoginForm) "yes" else "no")
    append(" / iframe=")
    append(if (iframePresent) "yes" else "no")
    append(" / iframeLoaded=")
    append(if (iframeLoaded) "yes" else "no")

    // Each detail line starts with its own newline and is appended only when its value is
    // non-blank, so pages without an iframe or sample cell produce shorter output.
    if (pageUrl.isNotBlank()) {
        append("\nurl=")
        append(pageUrl)
    }
    if (iframeUrl.isNotBlank()) {
        append("\niframe=")
        append(iframeUrl)
    }
    if (bodySnippet.isNotBlank()) {
        append("\nsnippet=")
        append(bodySnippet)
    }
    // sample and html come from the first non-placeholder cell the script met, cut to 120 and 220
    // characters.
    if (sampleCellText.isNotBlank()) {
        append("\nsample=")
        append(sampleCellText)
    }
    if (sampleCellHtml.isNotBlank()) {
        append("\nhtml=")
        append(sampleCellHtml)
    }
    // The target block appears only when the script filled a target field. The script does that
    // only for quarter 1, at weekday index 3 and period 1.
    if (targetCellNode.isNotBlank() || targetCellText.isNotBlank() || targetCellParsed.isNotBlank()) {
        // A fixed header line marks the start of the target-cell section.
        append("\n[1Q\u6728\u66dc1\u9650]")
        if (targetCellNode.isNotBlank()) {
            append("\nnode=")
            append(targetCellNode)
        }
        if (targetCellText.isNotBlank()) {
            append("\ntext=")
            append(targetCellText)
        }
        // lines shows the line set chosen for the target cell joined with pipes, and it is printed
        // only inside the target block.
        if (targetCellLines.isNotBlank()) {
            append("\nlines=")
            append(targetCellLines)
        }
        // parsed shows the target cell's title, teacher and credits joined by slashes. It is empty
        // when every parser rejected the cell.
        if (targetCellParsed.isNotBlank()) {
            append("\nparsed=")
            append(targetCellParsed)
        }
        if (targetCellHtml.isNotBlank()) {
            append("\ncellHtml=")
            append(targetCellHtml)
        }
        // The row snapshot lists each day cell of quarter 1, period 1 as index:text cut to 40
        // characters, with (empty) for blank cells. It is printed only when the target block is
        // present.
        if (targetRowSnapshot.isNotBlank()) {
            append("\nrow=")
            append(targetRowSnapshot)
        }
    }
}
