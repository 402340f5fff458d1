/*
 * Renders the timetable screen in Jetpack Compose from a TimetableUiState and reports user actions
 * and scraper results back through callbacks. TimetableScreen loads saved subject colour overrides
 * from PhonePreferences and keeps them in state. It provides those overrides and the resolved
 * theme colours to every nested composable through LocalSubjectColors and LocalTimetableTheme. One
 * PagerState is shared by the quarter tabs, the pager of weekday-by-period grids and the colour
 * picker, so the current page decides which quarter's subjects the picker lists. When the state
 * asks for auto-scraping, an invisible scraper is composed, and each new syncGeneration rebuilds
 * it. In the desk theme, corner radii are capped and desk line widths and colours are used.
 */
package com.example.wakayamaportal.timetable

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.calendar.CalendarActivity
import com.example.wakayamaportal.hub.AppIcon
import com.example.wakayamaportal.hub.UiSymbol
import com.example.wakayamaportal.storage.PhonePreferences
import com.example.wakayamaportal.ui.theme.DeskInk
import com.example.wakayamaportal.ui.theme.DeskLine
import com.example.wakayamaportal.ui.theme.LocalPelbeNixTheme
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the screen-local state (colour overrides, error text, picker and detail dialogs, pager)
 * and hands everything else to TimetableScaffoldContent; colour changes are handled here and never
 * go through the caller.
 */
@Composable
fun TimetableScreen(
    uiState: TimetableUiState,
    portalUrl: String,
    onBack: () -> Unit,
    onOpenSyllabus: (Subject) -> Unit,
    onScrapingStarted: () -> Unit,
    onQuarterPayload: (String) -> Unit,
    onScrapingFinished: (Int) -> Unit,
    onScraperDebug: (String) -> Unit,
    onSync: () -> Unit = {},
    onOpenUniversity: () -> Unit = {},
    onScrapingFailed: (TimetableSyncFailure) -> Unit = {},
) {
    val context = LocalContext.current
    val themeColors = resolveTimetableTheme(LocalPelbeNixTheme.current)
    // Remembered so that the first colour load and every later saveColor call use the same
    // PhonePreferences instance for the life of this composition.
    val preferences = remember { PhonePreferences(context) }
    // Holds the message of the last failed colour load or save; SubjectDetails shows it, and a
    // successful save clears it.
    var errorState by remember { mutableStateOf<String?>(null) }
    // A failing colour load is reported through the error state and leaves no overrides.
    var colorsState by remember {
        val result = runCatching { preferences.colors() }
        result.onFailure { errorState = it.message }
        // The remember block runs only on first composition, so later changes reach colorsState
        // only through the save path in SubjectDetails below.
        mutableStateOf(result.getOrDefault(emptyMap()))
    }
    // A non-null value opens SubjectDetails; only the colour picker's onSelect sets it, and that
    // dialog's dismiss clears it.
    var selectedSubject by remember { mutableStateOf<Subject?>(null) }
    var showPicker by remember { mutableStateOf(false) }
    // Keeps at least one page and one tab even with no quarters loaded; for example, an empty
    // quarterTables gives quarterCount 1, a single "1Q" tab and one empty grid page.
    val quarterCount = uiState.quarterTables.size.coerceAtLeast(1)
    // The page count is a lambda, so the pager reads quarterCount again on recomposition when
    // quarters arrive.
    val pagerState = rememberPagerState(pageCount = { quarterCount })
    // Tab clicks in TimetableScaffoldContent use this scope to launch the suspending pager scroll.
    val scope = rememberCoroutineScope()
    // Falls back to an empty first-quarter table while no quarters are loaded.
    val selectedTable = uiState.quarterTables.getOrElse(pagerState.currentPage) {
        QuarterTimetable(1)
    }

    // Everything below reads these locals; SubjectCard looks up LocalSubjectColors by colorKey, so
    // a saved colour shows in the grid without passing the map through each call.
    CompositionLocalProvider(
        LocalTimetableTheme provides themeColors,
        LocalSubjectColors provides colorsState,
    ) {
        // The picker lists only the quarter on the current pager page; choosing a subject closes
        // the picker and opens SubjectDetails for it in the same click.
        if (showPicker) {
            SubjectColorPicker(
                quarter = selectedTable.quarter,
                subjects = selectedTable.subjects,
                colors = colorsState,
                onSelect = {
                    selectedSubject = it
                    showPicker = false
                },
                onDismiss = { showPicker = false },
            )
        }
        // The current override for the subject is looked up by colorKey and may be null when no
        // colour was saved.
        selectedSubject?.let { subject ->
            SubjectDetails(
                subject = subject,
                selectedColor = colorsState[subject.colorKey()],
                error = errorState,
                onColor = { color ->
                    runCatching {
                        // saveColor receives the key, the colour held now and the new one; on
                        // success the whole map is read again instead of patched, so the grid
                        // shows what storage holds, while a failure leaves colorsState unchanged
                        // and only sets the message.
                        preferences.saveColor(subject.colorKey(), colorsState[subject.colorKey()], color)
                    }.onSuccess {
                        colorsState = preferences.colors()
                        errorState = null
                    }.onFailure {
                        errorState = it.message
                    }
                },
                onDismiss = { selectedSubject = null },
            )
        }
        // A transparent container lets the pelbeNixBackdrop drawn inside TimetableScaffoldContent
        // show through; the Scaffold's insets are passed on as padding.
        Scaffold(containerColor = Color.Transparent) { padding ->
            TimetableScaffoldContent(
                uiState = uiState,
                portalUrl = portalUrl,
                onScrapingStarted = onScrapingStarted,
                onQuarterPayload = onQuarterPayload,
                onScrapingFinished = onScrapingFinished,
                onScraperDebug = onScraperDebug,
                onScrapingFailed = onScrapingFailed,
                onBack = onBack,
                selectedTable = selectedTable,
                onSync = onSync,
                onOpenUniversity = onOpenUniversity,
                quarterCount = quarterCount,
                pagerState = pagerState,
                scope = scope,
                context = context,
                onShowPicker = { showPicker = true },
                onOpenSyllabus = onOpenSyllabus,
                themeColors = themeColors,
                padding = padding,
            )
        }
    }
}

/**
 * Body of [TimetableScreen]: header, sync panel, credit summary, quarter selector, the quarter
 * pager, the link to the day calendar and, while a sync is wanted, the hidden scraper.
 */
@Composable
private fun TimetableScaffoldContent(
    uiState: TimetableUiState,
    portalUrl: String,
    onScrapingStarted: () -> Unit,
    onQuarterPayload: (String) -> Unit,
    onScrapingFinished: (Int) -> Unit,
    onScraperDebug: (String) -> Unit,
    onScrapingFailed: (TimetableSyncFailure) -> Unit,
    onBack: () -> Unit,
    selectedTable: QuarterTimetable,
    onSync: () -> Unit,
    onOpenUniversity: () -> Unit,
    quarterCount: Int,
    pagerState: PagerState,
    scope: CoroutineScope,
    context: Context,
    onShowPicker: () -> Unit,
    onOpenSyllabus: (Subject) -> Unit,
    themeColors: TimetableThemeColors,
    padding: PaddingValues,
) {
    val state = uiState
    val colors = themeColors
    // A Box is used so that the hidden scraper can sit at the bottom-end corner above the
    // scrolling column without taking part in its layout.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pelbeNixBackdrop(),
    ) {
        // The Scaffold insets are applied before the scroll and the content padding after it, so
        // the insets stay fixed while the 16/12dp padding scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .testTag("timetable-content")
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The palette button is enabled only when the current quarter has subjects, because
            // the picker lists only that quarter.
            HeaderBar(
                year = state.year,
                onBack = onBack,
                onColors = onShowPicker,
                colorsEnabled = selectedTable.subjects.isNotEmpty(),
                hasSavedTimetable = state.hasSavedTimetable,
                isSyncing = state.isSyncing,
                onSync = onSync,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The sync panel appears when there is no saved timetable, a sync is running, the last
            // sync failed or a login is needed; otherwise sync is reached only through the header
            // menu, which appears once hasSavedTimetable is true.
            if (!state.hasSavedTimetable || state.isSyncing || state.syncFailure != null || state.needsLogin) {
                TimetableSync(
                    state = state,
                    onSync = onSync,
                    onOpenUniversity = onOpenUniversity,
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
            // The summary receives every quarter table, not only the one on the current page, so
            // it does not change when the user swipes.
            CreditSummary(quarterTables = state.quarterTables)
            Spacer(modifier = Modifier.height(16.dp))
            // Pager scrolling suspends, so each tab click launches scrollToPage in the remembered
            // scope; the highlighted tab follows pagerState.currentPage, and so also follows
            // swipes.
            QuarterSelector(
                quarterCount = quarterCount,
                currentPage = pagerState.currentPage,
                onQuarterSelected = { page ->
                    scope.launch { scrollToPage(pagerState, page) }
                },
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Each page looks up its own table by index; a missing index gives an empty list and
            // so an empty grid; six periods matches the six time ranges in periodTime.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth(),
            ) { page ->
                TimetableGrid(
                    subjects = state.quarterTables.getOrNull(page)?.subjects.orEmpty(),
                    maxPeriod = 6,
                    onSubjectClick = onOpenSyllabus,
                )
            }
            // Opens CalendarActivity with the intent built by createIntent(context, true), started
            // from the composition's context.
            TextButton(
                onClick = {
                    context.startActivity(CalendarActivity.createIntent(context, true))
                },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                AppIcon(symbol = UiSymbol.Calendar, tint = colors.accent)
                Spacer(modifier = Modifier.width(8.dp))
                Text("日別の予定を開く")
            }
            Spacer(modifier = Modifier.height(24.dp))
        }
        // The scraper exists only while shouldAutoScrape is true; once the flag drops, the scraper
        // leaves composition.
        if (state.shouldAutoScrape) {
            // A new sync generation recreates the hidden scraper from scratch.
            key(state.syncGeneration) {
                // A 1dp, fully transparent node at the bottom-end keeps the scraper composed and
                // laid out while it cannot be seen.
                HiddenTimetableScraper(
                    portalUrl = portalUrl,
                    onScrapingStarted = onScrapingStarted,
                    onQuarterPayload = onQuarterPayload,
                    onScrapingFinished = onScrapingFinished,
                    onScrapingFailed = onScrapingFailed,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .width(1.dp)
                        .height(1.dp)
                        .alpha(0f),
                    onScraperDebug = onScraperDebug,
                )
            }
        }
    }
}

// Header of the timetable screen: back button, title with the academic year, palette button,
// and an overflow menu with the sync action once a timetable has been saved.
@Composable
private fun HeaderBar(
    year: Int,
    onBack: () -> Unit,
    onColors: () -> Unit,
    colorsEnabled: Boolean,
    hasSavedTimetable: Boolean,
    isSyncing: Boolean,
    onSync: () -> Unit
) {
    val colors = LocalTimetableTheme.current
    // Expansion state is local to the header; the menu's dismiss request and the sync item's click
    // both reset it.
    var isMenuExpanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.size(48.dp).semantics { contentDescription = "戻る" }
        ) {
            AppIcon(symbol = UiSymbol.Back, tint = colors.text)
        }
        Column(
            modifier = Modifier.weight(1f).padding(start = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "時間割",
                color = colors.text,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = "${year}年度",
                color = colors.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The dimmed tint shows the disabled state; enabled = false also blocks clicks, so the
        // picker cannot open on an empty quarter.
        IconButton(
            onClick = onColors,
            modifier = Modifier.size(48.dp).semantics { contentDescription = "科目の色を変更" },
            enabled = colorsEnabled
        ) { TimetablePaletteIcon(tint = if (colorsEnabled) colors.accent else colors.muted.copy(alpha = 0.4f)) }
        // The overflow menu is shown only after a save, because before that the TimetableSync
        // panel already offers the sync button.
        if (hasSavedTimetable) {
            Box {
                IconButton(
                    onClick = { isMenuExpanded = true },
                    modifier = Modifier.size(48.dp).testTag("timetable-menu").semantics { contentDescription = "時間割のその他の操作" }
                ) {
                    AppIcon(symbol = UiSymbol.More, tint = colors.text)
                }
                DropdownMenu(
                    expanded = isMenuExpanded,
                    onDismissRequest = { isMenuExpanded = false }
                ) {
                    // The item is disabled while syncing so a second sync cannot start; after
                    // onSync is called the menu closes.
                    DropdownMenuItem(
                        text = { Text(if (isSyncing) "同期中…" else "時間割を同期") },
                        onClick = {
                            onSync()
                            isMenuExpanded = false
                        },
                        enabled = !isSyncing,
                        modifier = Modifier.testTag("timetable-sync-menu-action"),
                        leadingIcon = { AppIcon(symbol = UiSymbol.Refresh, tint = colors.accent) }
                    )
                }
            }
        }
    }
}

/**
 * Clears the menu flag through the showTimetablePresentSheet extension first and only then calls
 * onDismiss, so the menu is closed before the caller reacts.
 */
private fun headerBarDismissClick(onDismiss: () -> Unit, showMenu: MutableState<Boolean>) {
    showMenu.showTimetablePresentSheet = false
    onDismiss()
}

// ヘッダーバーのメニュー表示状態
private var MutableState<Boolean>.showTimetablePresentSheet: Boolean
    get() = value
    set(value) {
        // The setter writes straight into the MutableState, so any composable that reads value
        // recomposes after the assignment.
        this.value = value
    }

/** パレット形のアイコンを描く */
@Composable
private fun TimetablePaletteIcon(tint: Color) {
    // The 24dp canvas matches the 24-unit coordinate space used by every point below.
    Canvas(modifier = Modifier.size(24.dp)) {
        // 24pt ビューボックスを Canvas 座標へ写像
        val s = size.minDimension / 24f
        // Stroke width and dot radius are given in viewbox units and scaled by s; for example, a
        // 48px canvas gives s = 2, a 3.4px stroke and 2.4px dots.
        val stroke = Stroke(1.7f * s, join = StrokeJoin.Round, cap = StrokeCap.Round)

        // パレットの輪郭を線で描く
        val p1 = Path().apply {
            moveTo(12f * s, 3f * s)
            cubicTo(6f * s, 3f * s, 3f * s, 7f * s, 3f * s, 12f * s)
            cubicTo(3f * s, 18f * s, 7f * s, 21f * s, 12f * s, 21f * s)
            // This curve and the short line form the notch on the lower right before the outline
            // closes back at the top.
            cubicTo(16f * s, 21f * s, 14f * s, 17f * s, 16f * s, 16f * s)
            lineTo(18f * s, 16f * s)
            cubicTo(23f * s, 16f * s, 21f * s, 3f * s, 12f * s, 3f * s)
            close()
        }
        drawPath(p1, tint, style = stroke)

        // 小円ドット
        val dots = listOf(
            Pair(7f, 10f),
            Pair(10f, 7f),
            Pair(15f, 7f),
            Pair(18f, 11f),
        )
        for ((x, y) in dots) {
            // The dots are filled circles, so they use the tint without the outline's stroke
            // style.
            drawCircle(
                color = tint,
                radius = 1.2f * s,
                center = Offset(x * s, y * s),
            )
        }
    }
}

/**
 * Sync panel: a sync button that is disabled while a sync runs, the status and sync messages when
 * they are not blank, and a login button when a login is needed.
 */
@Composable
private fun TimetableSync(
    state: TimetableUiState,
    onSync: () -> Unit,
    onOpenUniversity: () -> Unit,
) {
    val colors = LocalTimetableTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
        TextButton(
            onClick = onSync,
            enabled = !state.isSyncing,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .testTag("timetable-sync"),
        ) {
            AppIcon(UiSymbol.Refresh, tint = colors.accent)
            Spacer(Modifier.width(8.dp))
            Text(if (state.isSyncing) "同期中…" else "時間割を同期", color = colors.accent)
        }
        // Blank strings are skipped, so an empty status adds neither text nor extra spacing.
        if (state.statusText.isNotBlank()) {
            Text(
                state.statusText,
                style = MaterialTheme.typography.bodySmall,
                color = colors.text,
            )
        }
        if (state.syncMessage.isNotBlank()) {
            Text(
                state.syncMessage,
                style = MaterialTheme.typography.bodySmall,
                color = colors.muted,
            )
        }
        // Shown only when needsLogin is true; onOpenUniversity is the only way this panel offers
        // to recover from that state.
        if (state.needsLogin) {
            TextButton(
                onClick = onOpenUniversity,
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text("大学にログイン", color = colors.accent)
            }
        }
    }
}

/**
 * Takes the first table whose quarter is in 1..2 for the first semester and the first in 3..4 for
 * the second, and reads its semesterCredits without summing; for example, quarters 1–4 with 20,
 * 20, 18 and 18 show 20 and 18, and a missing half shows 0.
 */
@Composable
private fun CreditSummary(quarterTables: List<QuarterTimetable>) {
    val colors = LocalTimetableTheme.current
    val t12 = quarterTables.firstOrNull { it.quarter in 1..2 }
    val semester12 = t12?.semesterCredits ?: 0
    val t34 = quarterTables.firstOrNull { it.quarter in 3..4 }
    val semester34 = t34?.semesterCredits ?: 0
    // デスク表示では罫線幅を deskLine にする
    val lineWidth = if (LocalPelbeNixTheme.current.isDesk) DeskLine else 1.dp
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ttShape(14),
        color = colors.panel,
        border = BorderStroke(lineWidth, colors.line),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(
                "今学期の取得予定単位",
                style = MaterialTheme.typography.titleSmall,
                color = colors.text,
            )
            Spacer(Modifier.height(18.dp))
            // IntrinsicSize.Min gives the row the height of its taller metric, so the divider's
            // fillMaxHeight spans exactly that height.
            Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                CreditMetric(semester = "1・2Q", credits = semester12, modifier = Modifier.weight(1f))
                // The divider uses the same width as the panel border, so it also follows the desk
                // line width.
                Box(modifier = Modifier.width(lineWidth).fillMaxHeight().background(colors.line))
                CreditMetric(semester = "3・4Q", credits = semester34, modifier = Modifier.weight(1f))
            }
            // The 30-credit note is tied to the first-semester figure and is hidden while that
            // figure is 0.
            if (semester12 > 0) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "1・2Q は 30 単位以上で進級要件達成",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.muted,
                )
            }
            // The graduation note appears once either semester has credits.
            if (semester12 > 0 || semester34 > 0) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "卒業要件 124 単位 / 4 年",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.muted,
                )
            }
        }
    }
}

@Composable
private fun CreditMetric(
    semester: String,
    credits: Int,
    modifier: Modifier = Modifier,
) {
    val colors = LocalTimetableTheme.current
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            semester,
            style = MaterialTheme.typography.bodySmall,
            color = colors.text,
        )
        Text(
            "${credits}単位",
            style = MaterialTheme.typography.titleLarge,
            color = colors.text,
        )
    }
}

// Content of the credit summary block: first-term, second-term and annual credit totals.
@Composable
private fun creditSummaryContent(
    colors: TimetableThemeColors,
    firstTermCredits: Int,
    secondTermCredits: Int,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "履修予定の単位",
            color = colors.muted,
            style = MaterialTheme.typography.labelMedium,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            CreditStat(
                label = "前期合計",
                credits = firstTermCredits,
                modifier = Modifier.weight(1f).testTag("timetable-credit-first"),
            )
            CreditStat(
                label = "後期合計",
                credits = secondTermCredits,
                modifier = Modifier.weight(1f).testTag("timetable-credit-second"),
            )
            CreditStat(
                label = "年間合計",
                credits = firstTermCredits + secondTermCredits,
                highlighted = true,
                modifier = Modifier.weight(1f).testTag("timetable-credit-annual"),
            )
        }
    }
}

@Composable
private fun CreditStat(
    label: String,
    credits: Int,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
) {
    val colors = LocalTimetableTheme.current
    // mergeDescendants with a single contentDescription makes a screen reader announce the stat
    // once, as the label, the number and "単位", and not each text separately.
    Column(
        modifier = modifier.semantics(mergeDescendants = true) {
            contentDescription = "$label $credits 単位"
        },
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label,
            color = colors.muted,
            style = MaterialTheme.typography.labelMedium,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both texts align by baseline, so the 22sp number and the 11sp unit share one text
            // line although their heights differ.
            Text(
                text = "$credits",
                modifier = Modifier.alignByBaseline(),
                color = if (highlighted) colors.accent else colors.text,
                fontSize = 22.sp,
                lineHeight = 28.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "単位",
                modifier = Modifier.alignByBaseline(),
                color = colors.muted,
                fontSize = 11.sp,
                lineHeight = 14.sp,
            )
        }
    }
}

/**
 * Draws one tab per quarter; tab index i is pager page i and is labelled i + 1, so page 0 reads
 * "1Q".
 */
@Composable
private fun QuarterSelector(
    quarterCount: Int,
    currentPage: Int,
    onQuarterSelected: (Int) -> Unit,
) {
    val colors = LocalTimetableTheme.current
    val desk = LocalPelbeNixTheme.current.isDesk
    // selectableGroup together with Role.Tab on each box lets accessibility services treat the row
    // as one tab set with a single selected tab.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(quarterCount) { index ->
            val selected = index == currentPage
            // The selected tab's background is the first colour of heroGradient; the other tabs
            // use navigationSurface.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clip(ttShape(10))
                    .background(if (selected) colors.heroGradient.first() else colors.navigationSurface)
                    // デスク表示では選択状態に関わらず deskLine 幅・line 色の枠にする。
                    .border(
                        width = if (desk) DeskLine else 1.dp,
                        color = if (desk) colors.line else if (selected) colors.accent.copy(alpha = 0.42f)
                        else colors.line.copy(alpha = 0.9f),
                        shape = ttShape(10),
                    )
                    .selectable(
                        selected = selected,
                        role = Role.Tab,
                        onClick = { onQuarterSelected(index) },
                    )
                    .padding(horizontal = 0.dp, vertical = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "${index + 1}Q",
                    modifier = Modifier.fillMaxWidth(),
                    color = if (selected) colors.navigationSelectedText else colors.navigationText,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

private const val TIMETABLE_GRID_TEST_TAG = "timetable-grid"

/**
 * Lays out the grid as a header row and then one row per period from 1 to maxPeriod, each row
 * being a period cell followed by one cell per entry in WeekdayLabels.
 */
@Composable
private fun TimetableGrid(
    subjects: List<Subject>,
    maxPeriod: Int,
    onSubjectClick: (Subject) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding sits outside the horizontally scrolling column, so it stays fixed at the edges
    // while the grid scrolls.
    BoxWithConstraints(
        modifier = modifier
            .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 8.dp)
            .testTag(TIMETABLE_GRID_TEST_TAG),
    ) {
        val timeColumnWidth = 56.dp
        val spacing = 8.dp
        val dayCount = WeekdayLabels.size
        // Width left after the period column and the gaps, shared evenly by the day columns.
        val cellWidth = (maxWidth - timeColumnWidth - spacing * dayCount) / dayCount
        val headerHeight = 48.dp
        val cellHeight = 96.dp

        Column(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(spacing)) {
            Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
                GridHeaderCell("時限", timeColumnWidth, headerHeight, subtle = true)
                // Each day header is tagged with its weekday index, the same index that subjects
                // are matched on.
                WeekdayLabels.indices.forEach { weekday ->
                    GridHeaderCell(
                        label = WeekdayLabels[weekday],
                        width = cellWidth,
                        height = headerHeight,
                        subtle = false,
                        modifier = Modifier.testTag("timetable-day-$weekday"),
                    )
                }
            }
            (1..maxPeriod).forEach { period ->
                Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
                    PeriodCell(period, timeColumnWidth, cellHeight)
                    WeekdayLabels.indices.forEach { weekday ->
                        val subject = subjects.firstOrNull { it.weekday == weekday && it.period == period }
                        if (subject == null) {
                            EmptyCell(cellWidth, cellHeight)
                        } else {
                            SubjectCard(subject, cellWidth, cellHeight, onSubjectClick)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun GridHeaderCell(
    label: String,
    width: Dp,
    height: Dp,
    subtle: Boolean,
    modifier: Modifier = Modifier,
) {
    // subtle marks the period-column header, which gets the quieter background, muted colour and
    // smaller type.
    val colors = LocalTimetableTheme.current
    Box(
        modifier = modifier
            .width(width)
            .height(height)
            .clip(ttShape(4))
            .background(if (subtle) colors.gridSubtle else colors.gridHeader),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (subtle) colors.muted else colors.text,
            fontSize = if (subtle) 10.sp else 12.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = if (subtle) 14.sp else 16.sp,
        )
    }
}

@Composable
private fun PeriodCell(period: Int, width: Dp, height: Dp) {
    val tt = LocalTimetableTheme.current
    // periodTime returns "" for periods it does not list, and then only the period label is drawn.
    val time = periodTime(period)
    Box(
        modifier = Modifier.width(width).height(height).clip(ttShape(6)).background(tt.gridSubtle),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "${period}限",
                color = tt.text,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 14.sp,
            )
            if (time.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = time,
                    color = tt.muted,
                    fontSize = 8.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 10.5.sp,
                )
            }
        }
    }
}

@Composable
private fun EmptyCell(width: Dp, height: Dp) {
    val tt = LocalTimetableTheme.current
    // The fill and border use the same ttShape(6) as the subject cards, so empty slots line up
    // with them in the desk theme too.
    Box(modifier = Modifier.width(width).height(height).clip(ttShape(6))
        .background(tt.emptyCell)
        .border(1.dp, tt.emptyBorder, ttShape(6)))
}

@Composable
private fun SubjectCard(
    subject: Subject,
    width: Dp,
    height: Dp,
    onSubjectClick: (Subject) -> Unit,
) {
    val tt = LocalTimetableTheme.current
    val customColors = LocalSubjectColors.current
    // The saved override is looked up by the subject's colorKey; when the map has no entry, null
    // is passed and resolveTimetableSubjectStyle decides the colours.
    val style = resolveTimetableSubjectStyle(
        subject = subject,
        theme = tt,
        selectedColor = customColors[subject.colorKey()],
    )
    val theme = LocalPelbeNixTheme.current
    Surface(
        modifier = Modifier.width(width).height(height)
            .testTag("timetable-subject-${subject.id}")
            .clip(ttShape(6))
            .clickable(
                role = Role.Button,
                onClickLabel = "シラバスを開く",
                onClick = remember(subject, onSubjectClick) { { onSubjectClick(subject) } },
            )
            .semantics(mergeDescendants = true) {
                // Blank parts are dropped before joining so the spoken label never has empty "、、"
                // gaps. A weekday outside WeekdayLabels falls back to "", leaving e.g. "曜日3限".
                contentDescription = listOf(
                    subject.title,
                    subject.teacher,
                    subject.classroom,
                    "${WeekdayLabels.getOrElse(subject.weekday) { "" }}曜日${subject.period}限",
                    "${subject.credits}単位",
                    "シラバスを開く",
                ).filter(String::isNotBlank).joinToString("、")
            },
        shape = ttShape(6),
        color = Color.Transparent,
        // The desk appearance draws a border around the card.
        border = if (theme.isDesk) BorderStroke(DeskLine, DeskInk) else null,
    ) {
        // The Surface colour is transparent because the body paints the subject's gradient over
        // the whole card.
        subjectCardBody(style = style, subject = subject)
    }
}

// Card content: title on top, classroom and credit count pushed to the bottom.
@Composable
private fun subjectCardBody(style: TimetableSubjectStyle, subject: Subject) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(style.colors))
            .padding(horizontal = 3.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the title all the height left over after the bottom column, with up to
        // four lines and an ellipsis after that.
        Text(
            text = subject.title,
            modifier = Modifier.weight(1f),
            color = style.textColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 4
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A blank classroom is left out, so the credit row moves up without an empty line.
            if (subject.classroom.isNotBlank()) {
                Text(
                    text = subject.classroom,
                    color = style.textColor.copy(alpha = 0.82f),
                    fontSize = 8.sp,
                    lineHeight = 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // FlowRow lets "単位" wrap under the number when the card is too narrow for both on one
            // line.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(
                    text = subject.credits.toString(),
                    color = style.textColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 12.sp
                )
                Text(
                    text = "単位",
                    color = style.textColor.copy(alpha = 0.92f),
                    fontSize = 9.sp,
                    lineHeight = 12.sp
                )
            }
        }
    }
}

/**
 * Each period maps to its start and end times on two lines; any other number gives "", which
 * PeriodCell checks before drawing the time.
 */
private fun periodTime(period: Int): String = when (period) {
    1 -> "9:10\n10:40"
    2 -> "10:50\n12:20"
    3 -> "13:10\n14:40"
    4 -> "14:50\n16:20"
    5 -> "16:30\n18:00"
    6 -> "18:10\n19:40"
    else -> ""
}

/**
 * The desk theme caps every radius at 2dp, so ttShape(14) gives 2dp there and 14dp otherwise;
 * reading the theme local makes this callable only from composable code.
 */
@Composable
private fun ttShape(radius: Int): RoundedCornerShape {
    val theme = LocalPelbeNixTheme.current
    return RoundedCornerShape(if (theme.isDesk) radius.coerceAtMost(2).dp else radius.dp)
}
