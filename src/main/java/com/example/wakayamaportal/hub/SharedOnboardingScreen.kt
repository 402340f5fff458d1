/*
 * Drives a four-step first-run guide and the helpers that read its completion state.
 * SharedOnboardingScreen keeps the current step and choices in an OnboardingGuideProgress loaded
 * from OnboardingProgressStore. Every change goes through a local update that normalizes and saves
 * it, and finish resets the stored step before calling onComplete. The summary step and
 * refreshLiveSetupState both derive readiness from onboardingCompletionSummary, which reads cached
 * schedule and timetable JSON from shared preferences, the stored account or profile, and the sync
 * state in HubLocalStore.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop
import com.example.wakayamaportal.ui.theme.rememberPelbeNixTheme
import kotlinx.coroutines.CoroutineScope

/** Steps of the first-run guide: start, portal, Moodle, summary. */
internal const val OnboardingStepCount = 4

/**
 * Keeps a step index inside 0..3, so for example -1 becomes 0 and 7 becomes 3.
 */
internal fun clampOnboardingStep(step: Int): Int = step.coerceIn(0, OnboardingStepCount - 1)

/**
 * Theme choice during onboarding: saved the same way as from the More tab.
 */
internal fun selectOnboardingTheme(
    scope: CoroutineScope,
    themeSaving: MutableState<Boolean>,
    context: Context,
    themeId: String,
) {
    // Passes straight through, so a theme picked during the guide is stored exactly as one picked
    // later from the More tab, sharing the same themeSaving state.
    selectVisualTheme(scope, themeSaving, context, themeId)
}

/**
 * Each readiness flag is judged only from data already stored on the device, so it reflects what
 * has been saved so far.
 */
private fun onboardingCompletionSummary(context: Context): OnboardingCompletionSummary {
    // A missing value reads as an empty string, and "{}" is treated like empty, so an empty saved
    // schedule object does not count as ready.
    val schedule = context.getSharedPreferences("wakayama_tt", Context.MODE_PRIVATE)
        .getString("schedule_data", null).orEmpty()
    // Likewise, an empty JSON array "[]" for the quarter tables does not count as ready.
    val timetable = context.getSharedPreferences("wakayama_timetable_cache", Context.MODE_PRIVATE)
        .getString("quarter_tables_json", null).orEmpty()
    // The account is ready with either a stored account session or a profile whose student id
    // passes isValidStudentId.
    return OnboardingCompletionSummary(
        accountReady = loadStoredAccountSession(context) != null || isValidStudentId(loadUserProfile(context).studentId),
        scheduleReady = schedule.isNotBlank() && schedule != "{}",
        timetableReady = timetable.isNotBlank() && timetable != "[]",
        moodleCalendarReady = HubLocalStore(context).loadSyncState().moodleCalendarUrlConfigured,
    )
}

/**
 * First-run setup: how to start (new or taking over), the portal pages that fill the schedule and
 * timetable, the Moodle calendar URL, then a summary. The step and choices are kept in
 * OnboardingProgressStore, so leaving for the browser and coming back resumes the same step.
 * With [isSkip] (reopened as a guide after setup) the guide can be closed at any step.
 */
@Composable
fun SharedOnboardingScreen(
    onOpenMoodle: () -> Unit,
    onOpenMoodleCalendarExport: () -> Unit,
    onOpenPortal: () -> Unit,
    onOpenSchedule: () -> Unit,
    onOpenTimetable: () -> Unit,
    onSaveMoodleCalendarUrl: (String) -> Unit,
    onComplete: () -> Unit,
    isSkip: Boolean = false,
) {
    val context = LocalContext.current
    val theme = rememberPelbeNixTheme()
    val scope = rememberCoroutineScope()
    val themeSaving = remember { mutableStateOf(false) }
    // Read from the store once and then kept in memory; later changes are written back through
    // update rather than re-read.
    var progress by remember { mutableStateOf(OnboardingProgressStore.load(context)) }
    // Starts with any calendar URL saved earlier, so step 2 shows what is already stored.
    var calendarUrl by remember { mutableStateOf(HubLocalStore(context).loadMoodleCalendarUrl()) }
    // Feedback after saving; it is cleared on every edit so it never describes text that has
    // changed since.
    var calendarMessage by remember { mutableStateOf("") }

    // Every progress change passes through here, and the normalized value is both shown and saved,
    // so returning from the browser restores the same state.
    fun update(next: OnboardingGuideProgress) {
        progress = next.normalized()
        OnboardingProgressStore.save(context, progress)
    }

    // The stored step is reset before onComplete runs; the in-memory progress is left as it is.
    fun finish() {
        OnboardingProgressStore.resetStep(context)
        onComplete()
    }

    // Past step 0, system back moves one step back instead of leaving. On step 0 the handler is
    // disabled, so back falls through to the host.
    BackHandler(enabled = progress.step > 0) { update(progress.copy(step = progress.step - 1)) }

    PreviewableHubTheme(theme) { colors ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .pelbeNixBackdrop(colors)
                .systemBarsPadding()
                .imePadding()
                .padding(horizontal = ScreenPadding),
            contentPadding = PaddingValues(top = 16.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                Text(
                    text = if (isSkip) "はじめの設定ガイド" else "はじめに",
                    color = colors.primary,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // Shows a 1-based position, so step 2 reads "3 / 4".
                Text(
                    text = "${progress.step + 1} / $OnboardingStepCount",
                    color = colors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Fraction of the guide reached: step 0 gives 0.25 and step 3 gives 1.0.
                LinearProgressIndicator(
                    progress = { (progress.step + 1f) / OnboardingStepCount },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
            }
            item {
                // Steps 0 to 2 have their own cards; any other value, including 3, shows the
                // summary.
                when (progress.step) {
                    0 -> SectionCard(title = "使い方を選ぶ", subtitle = "あとから「その他」でいつでも変更できます") {
                        AppSegmentedControl(
                            labels = listOf("新しく始める", "データを引き継ぐ"),
                            selectedIndex = if (progress.path == OnboardingSetupPath.RESTORE) 1 else 0,
                            onSelected = { index ->
                                update(progress.copy(path = if (index == 1) OnboardingSetupPath.RESTORE else OnboardingSetupPath.NEW))
                            },
                        )
                        Text(
                            text = if (progress.path == OnboardingSetupPath.RESTORE) {
                                "以前の端末のデータは、設定のあと「その他 → アカウント・バックアップ」でWaDailyアカウントから復元できます。"
                            } else {
                                "大学ポータルとMoodleを一度開いてログインすると、予定・時間割・課題が自動でそろいます。"
                            },
                            color = colors.muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text("テーマ", color = colors.primary, style = MaterialTheme.typography.titleSmall)
                        ThemePicker(
                            selectedId = theme.id,
                            onThemeSelected = SelectOnboardingThemeCallback(scope, themeSaving, context),
                        )
                    }
                    1 -> SectionCard(title = "大学ポータル", subtitle = "予定と時間割を読み込みます") {
                        // campusOpened is saved before leaving for the portal, so the flag is
                        // already stored when the user comes back.
                        AppAction(
                            text = "ポータルを開いてログイン",
                            onClick = {
                                update(progress.copy(campusOpened = true))
                                onOpenPortal()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            primary = !progress.campusOpened,
                        )
                        // The sync and timetable buttons stay disabled until the portal button has
                        // been pressed, as recorded in the saved campusOpened flag.
                        AppAction(
                            text = "予定を同期",
                            onClick = onOpenSchedule,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = progress.campusOpened,
                        )
                        AppAction(
                            text = "時間割を開く",
                            onClick = onOpenTimetable,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = progress.campusOpened,
                        )
                    }
                    2 -> SectionCard(title = "Moodle", subtitle = "課題の締切を取り込みます") {
                        // moodleOpened is saved before opening Moodle; it enables the export
                        // button and drops the primary style from this one.
                        AppAction(
                            text = "Moodleを開いてログイン",
                            onClick = {
                                update(progress.copy(moodleOpened = true))
                                onOpenMoodle()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            primary = !progress.moodleOpened,
                        )
                        AppAction(
                            text = "カレンダーのエクスポートを開く",
                            onClick = onOpenMoodleCalendarExport,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = progress.moodleOpened,
                        )
                        Text(
                            text = "「カレンダーURLを取得する」で表示されたURLを貼り付けてください。",
                            color = colors.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        OutlinedTextField(
                            value = calendarUrl,
                            onValueChange = {
                                calendarUrl = it
                                calendarMessage = ""
                            },
                            label = { Text("カレンダーURL") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        AppAction(
                            text = "URLを保存",
                            onClick = {
                                onSaveMoodleCalendarUrl(calendarUrl.trim())
                                calendarMessage = "保存しました。課題を同期しています。"
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = calendarUrl.trim().startsWith("https://"),
                        )
                        if (calendarMessage.isNotBlank()) {
                            Text(calendarMessage, color = colors.muted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    else -> {
                        // Recomputed only when progress changes or the item re-enters composition,
                        // so data saved while this step is open shows up after the next progress
                        // update.
                        val summary = remember(progress) { onboardingCompletionSummary(context) }
                        SectionCard(
                            title = "設定の確認",
                            subtitle = "${summary.completedCount} / ${summary.totalCount} 完了",
                        ) {
                            // Missing items are labelled as settable later, and they do not block
                            // the start button.
                            listOf(
                                "アカウント・学籍番号" to summary.accountReady,
                                "予定" to summary.scheduleReady,
                                "時間割" to summary.timetableReady,
                                "Moodleカレンダー" to summary.moodleCalendarReady,
                            ).forEach { (label, ready) ->
                                Text(
                                    text = (if (ready) "✓ " else "・ ") + label + (if (ready) "" else "（あとで設定できます）"),
                                    color = if (ready) colors.primary else colors.muted,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            if (!summary.allCoreReady) {
                                Text(
                                    text = "未設定の項目は「その他」から設定できます。",
                                    color = colors.muted,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    // The back button appears from step 1 onward. On the last step (3), the next
                    // button is replaced by the start button, which calls finish.
                    if (progress.step > 0) {
                        AppAction(
                            text = "戻る",
                            onClick = { update(progress.copy(step = progress.step - 1)) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    if (progress.step < OnboardingStepCount - 1) {
                        AppAction(
                            text = "次へ",
                            onClick = { update(progress.copy(step = progress.step + 1)) },
                            modifier = Modifier.weight(1f),
                            primary = true,
                        )
                    } else {
                        AppAction(
                            text = "はじめる",
                            onClick = { finish() },
                            modifier = Modifier.weight(1f),
                            primary = true,
                        )
                    }
                }
                // In guide mode, a close button is offered on every step except the last, where
                // the start button already finishes.
                if (isSkip && progress.step < OnboardingStepCount - 1) {
                    AppAction(
                        text = "閉じる",
                        onClick = { finish() },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                }
            }
        }
    }
}

/**
 * Re-reads the setup state shown by the guide after a restore or a sign-in: account, profile,
 * calendar URL, schedule and timetable.
 */
internal fun refreshLiveSetupState(
    context: Context,
    accountSession: MutableState<com.example.wakayamaportal.account.PelbeNixAccountSession>,
    studentId: MutableState<String>,
    nickname: MutableState<String>,
    calendarSaved: MutableState<Boolean>,
    calendarEditing: MutableState<Boolean>,
    calendarRestored: MutableState<Boolean>,
    scheduleReady: MutableState<Boolean>,
    timetableReady: MutableState<Boolean>,
    restored: Boolean,
) {
    // The session is overwritten only when one is stored; if none is stored, the current value
    // stays in place.
    loadStoredAccountSession(context)?.let { accountSession.value = it }
    val profile = loadUserProfile(context)
    studentId.value = profile.studentId
    nickname.value = profile.nickname
    // One summary read feeds the calendar, schedule and timetable flags, so they all describe the
    // same moment.
    val summary = onboardingCompletionSummary(context)
    calendarSaved.value = summary.moodleCalendarReady
    // Editing opens when no calendar URL is configured, so the input is shown right away.
    calendarEditing.value = !summary.moodleCalendarReady
    // Marked as restored only when the caller reports a restore and a calendar URL is now
    // configured.
    calendarRestored.value = restored && summary.moodleCalendarReady
    scheduleReady.value = summary.scheduleReady
    timetableReady.value = summary.timetableReady
}
