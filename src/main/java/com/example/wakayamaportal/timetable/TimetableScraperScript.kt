package com.example.wakayamaportal.timetable

/**
 * JavaScript evaluated in the portal page (or its main iframe) that reads the
 * registration timetable, credit totals and quarter links, and returns them as a JSON string.
 */
internal const val SCRAPE_SCRIPT = """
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
    var candidates = [htmlLines || [], textLines || [], splitLines || []].filter(function(lines) {
      return lines.length > 0;
    });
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
"""
