package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

// Builds the lazy list items of the More tab, choosing which sections to show from the
// selected section state (0 menu, 1 university services, 2 sync, 3 account, 4 AI, 5 appearance).
private fun LazyListScope.moreTabItems(
    aiAdminHidden: Boolean,
    onOpenSettingsRoot: () -> Unit,
    onSchoolSupport: () -> Unit,
    onRepairRegister: () -> Unit,
    onStudentCard: () -> Unit,
    onGrades: () -> Unit,
    onCredits: () -> Unit,
    onSyllabus: () -> Unit,
    onLeave: () -> Unit,
    onNotices: () -> Unit,
    onFacilities: () -> Unit,
    onAnket: () -> Unit,
    onAiAccess: (String) -> Unit,
    onMoodleOpen: () -> Unit,
    onLibraryOpen: () -> Unit,
    onSyncSettings: () -> Unit,
    onSyncStart: () -> Unit,
    onSyncExtra: () -> Unit,
    onTaskOpen: () -> Unit,
    onTaskFilter: (String) -> Unit,
    onTaskSelected: (TaskPriority) -> Unit,
    onThemeSelected: (String) -> Unit,
    onBackupStart: () -> Unit,
    onBackupRestore: () -> Unit,
    selectedSection: MutableState<Int>,
    aiEnabled: Boolean,
    selectedTheme: String,
    hubUiState: HubUiState,
    syncSlot3: MutableState<Boolean>,
    syncSlot4: MutableState<Boolean>,
    syncSlot5: MutableState<Boolean>,
    syncSlot6: MutableState<Boolean>,
    syncLabel: String,
    syncHint: String,
    isRefreshing: Boolean,
    isSyncing: Boolean,
    isResetting: Boolean,
    isClearing: Boolean,
    slot7: MutableState<Boolean>,
    slot8: MutableState<Boolean>,
    slot9: MutableState<Boolean>,
    slot10: MutableState<Boolean>,
    slot11: MutableState<Boolean>,
    slot12: MutableState<Boolean>,
    slot13: MutableState<Boolean>,
    slot14: MutableState<Boolean>,
    slot15: MutableState<Boolean>,
    slot16: MutableState<Boolean>,
    slot17: MutableState<Boolean>,
    slot18: MutableState<Boolean>,
    slot19: MutableState<Boolean>,
    slot20: MutableState<Boolean>,
    slot21: MutableState<Boolean>,
    slot22: MutableState<Boolean>,
    slot23: MutableState<Boolean>,
    userBadge: Int?,
    assignmentsBadge: Int?,
    filesBadge: Int?,
    notificationsBadge: Int?,
    context: Context,
    onCampusMap: () -> Unit,
    onSetupGuide: () -> Unit,
    moodleExpanded: MutableState<Int>,
    scope: CoroutineScope,
    slot25: MutableState<Boolean>,
    slot26: MutableState<Boolean>,
    slot27: MutableState<Boolean>,
    slot28: MutableState<Boolean>,
    slot29: MutableState<Boolean>,
    slot30: MutableState<Boolean>,
    slot31: MutableState<Boolean>,
    slot32: MutableState<Boolean>,
    slot33: MutableState<Boolean>,
    slot34: MutableState<Boolean>,
    slot35: MutableState<Boolean>,
    slot36: MutableState<Boolean>,
    slot37: MutableState<Boolean>,
    aiAdminToggle: MutableState<Boolean>
) {
    // Emitted for every section value, so this item stays at the top of the list whichever section
    // is selected.
    item { moreTabItem0(onOpenSettingsRoot, selectedSection, this) }
    // ── 設定・サービス ──
    if (moreTabLambda127(selectedSection) == 0) {
        item {
            SectionCard(
                title = "設定・サービス",
                subtitle = ""
            ) {
                ServiceRow(
                    title = "外観・文字",
                    subtitle = "テーマ・文字サイズ・フォント",
                    onClick = remember(selectedSection) { { moreTabLambda128(selectedSection, 5) } }
                )
                ServiceRow(
                    title = "大学サービス",
                    subtitle = "教育サポート・Moodle・図書館",
                    onClick = remember(selectedSection) { { moreTabLambda128(selectedSection, 1) } }
                )
                ServiceRow(
                    title = "キャンパスマップ（3D）",
                    subtitle = "栄谷キャンパス立体地図・教室検索・徒歩ルート",
                    onClick = onCampusMap
                )
                ServiceRow(
                    title = "同期・通学",
                    subtitle = "予定とタスクの更新・通学経路",
                    onClick = remember(selectedSection) { { moreTabLambda128(selectedSection, 2) } }
                )
                ServiceRow(
                    title = "アカウント・バックアップ",
                    subtitle = "ログイン・端末間の受け渡し・利用者情報",
                    onClick = remember(selectedSection) { { moreTabLambda128(selectedSection, 3) } }
                )
                ServiceRow(
                    title = "AI機能・承認",
                    subtitle = "利用申請・承認状態の確認",
                    onClick = remember(selectedSection) { { moreTabLambda128(selectedSection, 4) } }
                )
                // Only the last row in a card turns off its divider. Keep showDivider = false on
                // whichever row ends up last.
                ServiceRow(
                    title = "はじめての設定ガイド",
                    subtitle = "アカウント・同期・時間割の手順を確認",
                    onClick = onSetupGuide,
                    showDivider = false
                )
            }
        }
    }
    // ── このアプリについて（プライバシー・サポートの確認導線） ──
    if (moreTabLambda127(selectedSection) == 0) {
        item {
            // Keyed on both the item scope and the context, so a new context yields a new opener
            // and no stale context is kept in the lambda.
            val openUrl = remember(this, context) {
                { url: String -> moreTabItemUrl(this, context, url) }
            }
            SectionCard(
                title = "このアプリについて",
                subtitle = ""
            ) {
                // Both rows open through the same openUrl lambda, and each click handler is
                // remembered on it so it changes only when openUrl does.
                ServiceRow(
                    title = "プライバシーポリシー",
                    subtitle = "送る情報と保存先",
                    onClick = remember(openUrl) { { openUrl("https://portal.example/privacy/") } }
                )
                ServiceRow(
                    title = "サポート・お問い合わせ",
                    subtitle = "不具合の報告・データ削除の依頼",
                    onClick = remember(openUrl) { { openUrl("https://portal.example/support/") } },
                    showDivider = false
                )
            }
        }
    }
    // Section 5 emits two items, and they appear in this source order: the theme picker, then the
    // body and scaling card.
    if (moreTabLambda127(selectedSection) == 5) {
        item { ThemePicker(selected = selectedTheme, onSelected = onThemeSelected) }
    }
    if (moreTabLambda127(selectedSection) == 5) {
        item {
            // Fixed values with no-op callbacks, so nothing chosen in this card reaches
            // onThemeSelected or any other parameter.
            App11107BodyThemeAndScalingCardPreview(
                selectedBody = "system",
                onBodyChange = {},
                selectedScale = 1f,
                onScaleChange = {}
            )
        }
    }
    // ── 学内サービス ──
    if (moreTabLambda127(selectedSection) == 1) {
        item {
            SectionCard(
                title = "学内ポータル",
                subtitle = "",
            ) {
                ServiceRow(title = "教育サポートシステム", subtitle = "トップページ", onClick = onSchoolSupport)
                ServiceRow(title = "履修登録", subtitle = "", onClick = onRepairRegister)
                ServiceRow(title = "学生証", subtitle = "スマホ学生証", onClick = onStudentCard)
                ServiceRow(title = "成績", subtitle = "履修成績の照会", onClick = onGrades)
                ServiceRow(title = "単位", subtitle = "修得単位の確認", onClick = onCredits)
                ServiceRow(title = "シラバス", subtitle = "授業情報の検索", onClick = onSyllabus)
                ServiceRow(title = "休講・補講", subtitle = "", onClick = onLeave)
                ServiceRow(title = "掲示板", subtitle = "学内掲示の確認", onClick = onNotices)
                ServiceRow(title = "施設予約", subtitle = "予約状況の確認", onClick = onFacilities)
                ServiceRow(title = "アンケート", subtitle = "", onClick = onAnket, showDivider = false)
            }
        }
    }
    // This is the second item of section 1, placed after the portal card. List order follows the
    // order of these blocks, not the section numbers.
    if (moreTabLambda127(selectedSection) == 1) {
        item {
            SectionCard(
                title = "Moodle・図書館",
                subtitle = "",
            ) {
                moreTabSectionBlock5(onMoodleOpen, onLibraryOpen, moodleExpanded, this)
            }
        }
    }
    // ── 同期・タスク管理 ──
    if (moreTabLambda127(selectedSection) == 2) {
        item {
            SectionCard(
                title = "同期・タスク管理",
                subtitle = "",
            ) {
                // The SectionCard content scope is passed last, so the block emits its rows inside
                // this card.
                moreTabSectionBlock6(hubUiState, onSyncSettings, syncSlot3, syncSlot4, onSyncStart, syncSlot5, syncSlot6, onTaskOpen, onTaskFilter, syncLabel, syncHint, isRefreshing, isSyncing, isResetting, isClearing, slot7, slot8, slot9, slot10, slot11, slot12, slot13, slot14, slot15, slot16, slot17, slot18, slot19, slot20, slot21, slot22, slot23, onSyncExtra, onTaskSelected, userBadge, assignmentsBadge, filesBadge, notificationsBadge, this)
            }
        }
    }
    if (moreTabLambda127(selectedSection) == 4) {
        item { SharedAiAccessCard(aiEnabled, onAiAccess) }
    }
    // Section 4 shows this card only when aiAdminHidden is false. The access card above is shown
    // regardless of that flag.
    if (moreTabLambda127(selectedSection) == 4 && !aiAdminHidden) {
        // The toggle is remembered without keys, so it keeps the aiAdminToggle captured at first
        // composition. It reads the current value at click time and writes its negation, so each
        // click flips it.
        item { PersonalAiCodeAdminCard(
            unlocked = moreTabLambda74(aiAdminToggle),
            onToggle = remember { { moreTabLambda75(aiAdminToggle, !moreTabLambda74(aiAdminToggle)) } }
        ) }
    }
    // ── アカウント・バックアップ ──
    if (moreTabLambda127(selectedSection) == 3) {
        item {
            SectionCard(
                title = "アカウント・バックアップ",
                subtitle = "",
            ) {
                // scope is handed in, so any work the block launches runs in the caller's
                // coroutine scope rather than one tied to this item.
                moreTabSectionBlock9(context, onBackupStart, onBackupRestore, scope, slot25, slot26, slot27, slot28, slot29, slot30, slot31, slot32, slot33, slot34, slot35, slot36, slot37, this)
            }
        }
    }
}
