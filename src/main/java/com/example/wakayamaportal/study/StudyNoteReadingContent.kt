/*
 * Turns Markdown-like study notes into styled Compose text, and draws section headings with a copy
 * menu. StudyNoteReadingText hands its string to readingText, which walks the lines once. It
 * copies fenced code verbatim and restyles headings, bullets and double-asterisk emphasis into an
 * AnnotatedString. StudyNoteSectionHeading stands apart: it draws a divider and a title row whose
 * overflow menu calls the caller's onCopy.
 */
package com.example.wakayamaportal.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders note text at a fixed 16sp with a 27sp line height, ending with an ellipsis once maxLines
 * is reached; layout results are passed through to onTextLayout.
 */
@Composable
fun StudyNoteReadingText(
    text: String,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    // The parse is redone only when text changes, not on every recomposition.
    val readingText = remember(text) { readingText(text) }
    Text(
        text = readingText,
        modifier = modifier,
        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp, lineHeight = 27.sp),
        color = MaterialTheme.colorScheme.onSurface,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = onTextLayout,
    )
}

/**
 * Group 1 is the text after one to six hashes and at least one space; it is matched against the
 * trimmed line, so indentation is ignored.
 */
private val markdownHeading = Regex("""^#{1,6}\s+(.+)$""")
/**
 * Group 1 keeps the leading indentation and group 2 the item text.
 */
private val markdownBullet = Regex("""^(\s*)[-*]\s+(.+)$""")
/**
 * Emphasis cannot contain asterisks or span lines, so an empty pair such as "****" is left as
 * typed.
 */
private val strongText = Regex("""\*\*([^*\n]+)\*\*""")
/**
 * Group 1 is the run of three or more backticks or tildes; group 2 is whatever follows it.
 */
private val markdownFence = Regex("""^\s*(`{3,}|~{3,})(.*)$""")

@Composable
fun StudyNoteSectionHeading(
    title: String,
    onCopy: () -> Unit,
) {
    // Menu visibility is local to each heading; dismissing the menu or choosing its item closes
    // it.
    var menuExpanded by remember { mutableStateOf(false) }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f), thickness = 1.dp)
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f).semantics { heading() },
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(
                onClick = { menuExpanded = true },
                modifier = Modifier.size(48.dp).semantics { contentDescription = "$title の操作" },
            ) {
                Icon(
                    imageVector = Icons.Filled.MoreVert,
                    contentDescription = null,
                )
            }
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                DropdownMenuItem(
                    text = { Text("この節をクリップボードへ") },
                    onClick = {
                        menuExpanded = false
                        onCopy()
                    },
                )
            }
        }
    }
}

/**
 * The output has one line per source line, joined by newlines, with no newline after the last
 * line.
 */
fun readingText(source: String): AnnotatedString = buildAnnotatedString {
    val sourceLines = source.lines()
    var fenceCharacter: Char? = null
    var fenceLength = 0
    sourceLines.forEachIndexed { index, originalLine ->
        val currentFence = markdownFence.matchEntire(originalLine)
        // Lines inside a fenced code block are copied verbatim until a matching closing fence.
        if (fenceCharacter != null) {
            append(originalLine)
            if (index != sourceLines.lastIndex) append('\n')
            // A closing fence must use the same character, be at least as long and carry nothing
            // after it. After "````kotlin", a "```" or "~~~~" line stays inside the block, while
            // "````" closes it.
            if (currentFence != null &&
                currentFence.groupValues[1].first() == fenceCharacter &&
                currentFence.groupValues[1].length >= fenceLength &&
                currentFence.groupValues[2].isBlank()
            ) {
                fenceCharacter = null
                fenceLength = 0
            }
            return@forEachIndexed
        }
        if (currentFence != null) {
            fenceCharacter = currentFence.groupValues[1].first()
            fenceLength = currentFence.groupValues[1].length
            append(originalLine)
            if (index != sourceLines.lastIndex) append('\n')
            return@forEachIndexed
        }

        val trimmed = originalLine.trim()
        val explicitHeading = markdownHeading.matchEntire(trimmed)?.groupValues?.get(1)
        // A line wrapped in 【 and 】 becomes a heading with its brackets kept; the length check
        // excludes the empty pair.
        val bracketHeading = (trimmed.takeIf { it.startsWith("【") && it.endsWith("】") && it.length > 2 })
        val headingText = explicitHeading ?: bracketHeading
        // Headings are never treated as bullets. The untrimmed line is matched so the indent
        // survives: "  * item" becomes "  • item".
        val bullet = if (headingText == null) markdownBullet.matchEntire(originalLine) else null
        val prefix = bullet?.groupValues?.get(1).orEmpty()
        val text = headingText ?: (bullet?.let { prefix + "• " + it.groupValues[2] } ?: originalLine)
        val start = length
        var cursor = 0
        // Each emphasis pair is replaced by its inner text in medium weight, and the text between
        // matches is copied plain; "## **Key** idea" becomes "Key idea" with only "Key" medium.
        strongText.findAll(text).forEach { match ->
            append(text.substring(cursor, match.range.first))
            val boldStart = length
            append(match.groupValues[1])
            addStyle(SpanStyle(fontWeight = FontWeight.Medium), boldStart, length)
            cursor = match.range.last + 1
        }
        append(text.substring(cursor))
        val end = length
        // The newline is appended after end is captured, so the heading span never covers it.
        if (index != sourceLines.lastIndex) append('\n')
        // Headings get 18sp medium weight over the whole line, on top of any emphasis spans.
        if (headingText != null && end > start) {
            addStyle(SpanStyle(fontWeight = FontWeight.Medium, fontSize = 18.sp), start, end)
        }
    }
}
