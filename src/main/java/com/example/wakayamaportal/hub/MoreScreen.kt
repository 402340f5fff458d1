/*
 * Builds the hub's More tab as one lazy list whose content is picked by a saveable section number:
 * 0 shows the menu, and 1 to 5 show university services, sync and commute, account and backup, AI
 * approval, and appearance. MoreTab creates the screen's MutableState holders and derives the
 * commute-form checks from them on every recomposition. It passes the holders by position through
 * moreTabItems into the section composables, which write straight back into them. The profile
 * dialog and the restore confirmation live in MoreTab and open when the account section sets
 * profileDialogOpen or restoreTarget. Backup, restore, export and sync run in coroutines of the
 * composition scope, wrapped in io and runCatching, and report through shared status and busy
 * flags.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.AppBackupManager
import com.example.wakayamaportal.account.PelbeNixAccountSession
import com.example.wakayamaportal.transit.NankaiStationMaster
import com.example.wakayamaportal.transit.TransitStationOption
import com.example.wakayamaportal.transit.resolveNankaiMainLineAlias
import com.example.wakayamaportal.ui.theme.AlertDialog
import com.example.wakayamaportal.ui.theme.PelbeNixFontSettings
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
/**
 * Top-level composable of the More tab. It seeds the form state from saved transit settings, the
 * stored user profile and account session, and the hub sync state, then renders the two dialogs
 * and the list. The remembered holders have no keys, so they keep their edits across
 * recompositions but are seeded only once; a later change in uiState or in stored settings does
 * not refill them. The values computed between the holders are plain locals, recomputed on each
 * pass, so they stay in step with the typed text.
 */
@Composable
internal fun MoreTab(
    uiState: HubUiState,
    visualThemeId: String,
    onThemeSelected: (String) -> Unit,
    onOpenMoodle: () -> Unit,
    onOpenCampus: () -> Unit,
    onOpenSchedule: () -> Unit,
    onOpenEnrollment: () -> Unit,
    onOpenGradeInquiry: () -> Unit,
    onOpenCancelMakeup: () -> Unit,
    onOpenCampusBulletins: () -> Unit,
    onOpenReservations: () -> Unit,
    onOpenCredits: () -> Unit,
    onOpenSurvey: () -> Unit,
    onOpenStudentCard: () -> Unit,
    onOpenSyllabusSearch: () -> Unit,
    onOpenLibraryGroupRoom: () -> Unit,
    onOpenReleaseNotes: () -> Unit,
    onOpenLogout: () -> Unit,
    onOpenMoodleCalendarExport: () -> Unit,
    onSaveMoodleCalendarUrl: (String) -> Unit,
    onSaveTransitSettings: (TransitSettingsSaveRequest) -> Unit,
    onDisableTransitSettings: () -> Unit,
    onSyncMoodle: () -> Unit,
    onBackupRestored: () -> Unit,
    sharedBuild: Boolean,
    sharedAiUnlocked: Boolean,
    onSharedAiUnlockedChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    onOpenSetupGuide: () -> Unit = {},
    onOpenCampusMap: () -> Unit = {},
) {
    val context = LocalContext.current
    // The scope belongs to this composition, so restore coroutines started from the dialog are
    // cancelled if the tab leaves the composition.
    val scope = rememberCoroutineScope()
    // Starts empty and is handed to the sync section as its calendar URL input, so it holds the
    // typed calendar URL; moreTabSaveAction clears it after the URL is passed to
    // onSaveMoodleCalendarUrl.
    val stationQuery = remember { mutableStateOf("") }
    // Read once while the tab stays composed; its fields only seed the holders below and are not
    // read again on save, which goes out through onSaveTransitSettings instead.
    val transitSettings = remember { loadTransitSettings(context) }
    // Whether the saved home station is a Nankai station.
    val savedNankaiSelection = remember(transitSettings) {
        transitSettings.enabled &&
            NankaiStationMaster.isNankaiSelection(transitSettings.homeStation, transitSettings.homeStationEndpoint)
    }
    // The form is prefilled only from enabled settings, so when transit suggestions are switched
    // off the station fields start blank even if old values are still stored.
    val homeStationInput = remember {
        mutableStateOf((if (transitSettings.enabled) transitSettings.homeStation else null) ?: "")
    }
    val homeStationEndpoint = remember {
        mutableStateOf((if (transitSettings.enabled) transitSettings.homeStationEndpoint else null) ?: "")
    }
    // Counts a saved station as already chosen when it has an endpoint, or when it is a Nankai
    // selection that needs none. While this flag is true, ambiguousEndpoint stays false, so a
    // restored form is not flagged for picking a line again; typing in the station field clears
    // it.
    val homeStationConfirmed = remember {
        mutableStateOf(
            transitSettings.enabled && transitSettings.homeStation.isNotBlank() &&
                (transitSettings.homeStationEndpoint.isNotBlank() || savedNankaiSelection)
        )
    }
    // Text shown after "選択済み：" in the station field's hint; it is built from the saved station,
    // endpoint and boarding station, and cleared whenever the station text changes.
    val homeStationDetail = remember {
        mutableStateOf(
            if (transitSettings.enabled) describeTransitStationDetail(
                transitSettings.homeStation, transitSettings.homeStationEndpoint, transitSettings.boardingNankaiStation,
            ) else ""
        )
    }
    // Filled by RemoteTransitStationSuggestionList's callback in the sync section; it starts
    // empty, so right after the tab opens matchingOptions is empty and resolvedEndpoint falls back
    // to the saved endpoint or the local station lookup.
    val stationOptions = remember { mutableStateOf(emptyList<TransitStationOption>()) }
    // Unlike the other fields, this keeps the saved destination even when the settings are
    // disabled, and uses "和歌山大学前" when none is stored.
    val destinationStation = remember {
        mutableStateOf(transitSettings.destinationStationName.ifBlank { "和歌山大学前" })
    }
    val viaStations = remember {
        mutableStateOf((if (transitSettings.enabled) transitSettings.viaStations else null) ?: "")
    }
    // A saved home station that is a Nankai selection starts with this field blank, matching
    // needsBoardingStation, which never asks for a boarding station in that case.
    val boardingStation = remember {
        mutableStateOf(
            if (transitSettings.enabled && !savedNankaiSelection) transitSettings.boardingNankaiStation else ""
        )
    }
    val routePreference = remember { mutableStateOf(transitSettings.routePreference) }
    // The four walk fields hold raw text; the parsed and clamped minutes are computed further
    // down, and an empty field blocks saving through canSaveTransit.
    val homeWalkInput = remember { mutableStateOf(transitSettings.homeStationWalkMinutes.toString()) }
    val transferWalkInput = remember { mutableStateOf(transitSettings.transferWalkMinutes.toString()) }
    val campusWalkInput = remember { mutableStateOf(transitSettings.campusWalkMinutes.toString()) }
    val returnWalkInput = remember { mutableStateOf(transitSettings.returnWalkMinutes.toString()) }
    // Handed to the sync section as its preview flag; every edit in the commute form resets it to
    // false.
    val transitAdvancedOpen = remember { mutableStateOf(false) }
    // Editing starts open only when no transit settings are saved yet.
    val transitEditing = remember { mutableStateOf(!transitSettings.enabled) }
    // Passed on as the commute flag of the sync section; together with bannerDismissed it decides
    // whether the commute form is shown, and it starts true when nothing is saved, so the form
    // opens at once.
    val transitSectionExpanded = remember { mutableStateOf(!transitSettings.enabled) }
    // Both flags start true when no calendar URL is configured, so the Moodle section opens with
    // the URL form visible; being unkeyed, they do not follow later changes of the configured
    // state.
    val moodleCalendarEditing = remember { mutableStateOf(!uiState.syncState.moodleCalendarUrlConfigured) }
    val moodleSectionExpanded = remember { mutableStateOf(!uiState.syncState.moodleCalendarUrlConfigured) }
    // Passed as the return flag of the sync section; the toggle, hide and save paths set it along
    // with transitSectionExpanded.
    val bannerDismissed = remember { mutableStateOf(false) }
    // Drives the expandable external links in the university services section; starting true, the
    // Moodle and library booking rows are shown expanded.
    val bannerVisible = remember { mutableStateOf(true) }
    // Passed to the sync section as a second flag that keeps the calendar URL form visible; the
    // URL buttons set and clear it together with moodleCalendarEditing.
    val pinEditing = remember { mutableStateOf(false) }
    // Open state of the user info and backup panel in the account section; it starts open, so the
    // account actions are visible on first entry.
    val accountPanelOpen = remember { mutableStateOf(true) }
    // Used by the account section as the error flag of its status message: true renders the
    // message as an error.
    val accountLoading = remember { mutableStateOf(false) }
    // Blank or non-numeric text gives null and blocks saving. Digits are clamped, e.g. "95"
    // becomes 90; the fields accept at most two digits, so 99 is the largest value reaching this
    // line.
    val homeWalkMinutes = homeWalkInput.value.toIntOrNull()?.coerceIn(0, 90)
    val transferWalkMinutes = transferWalkInput.value.toIntOrNull()?.coerceIn(0, 90)
    // Station-to-campus and return walks have a floor of 1 instead of 0: "0" parses to 0 and is
    // raised to 1, while home and transfer walks may stay 0.
    val campusWalkMinutes = campusWalkInput.value.toIntOrNull()?.coerceIn(1, 90)
    val returnWalkMinutes = returnWalkInput.value.toIntOrNull()?.coerceIn(1, 90)
    // Trims and drops one trailing 駅, e.g. "和歌山市駅" gives "和歌山市"; a lone "駅" is kept because its
    // length is 1, so the strip never empties the name.
    val normalizedHomeStation = homeStationInput.value.trim().let {
        if (it.length > 1) it.removeSuffix("駅") else it
    }
    // Suggestions whose name matches the typed station after the same suffix strip; their
    // endpoints feed the ambiguity check and the single-match resolution below.
    val matchingOptions = stationOptions.value.filter { it.name.trim().removeSuffix("駅") == normalizedHomeStation }
    // Ambiguous when the station is not yet confirmed and the matching suggestions span more than
    // one endpoint prefix (text before ":"). For example, endpoints "a:1" and "a:2" share prefix
    // "a" and count once, while "a:1" and "b:1" give two prefixes and mark the field as an error.
    val ambiguousEndpoint = !homeStationConfirmed.value && normalizedHomeStation.isNotBlank() &&
        matchingOptions.map { it.endpoint.substringBefore(":") }.distinct().size > 1
    // Chooses the endpoint in order: an explicit endpoint from a picked suggestion or the saved
    // settings; else the only matching suggestion; else an identifier built from
    // NankaiStationMaster, "local-nankai-main:" plus the code for a main-line hit, or
    // "local-nankai-line", the line id, ":" and the name for a branch hit; else blank.
    val resolvedEndpoint = if (homeStationEndpoint.value.isNotBlank()) {
        homeStationEndpoint.value
    } else if (matchingOptions.size == 1) {
        matchingOptions.single().endpoint
    } else {
        when {
            NankaiStationMaster.find(normalizedHomeStation) != null -> {
                val st = NankaiStationMaster.find(normalizedHomeStation)!!
                "local-nankai-main:${st.code}"
            }
            NankaiStationMaster.findBranch(normalizedHomeStation) != null -> {
                val st = NankaiStationMaster.findBranch(normalizedHomeStation)!!
                "local-nankai-line${st.lineId}:${st.name}"
            }
            else -> ""
        }
    }
    // Checks both name and endpoint through isNankaiSelection; a blank name is never treated as a
    // Nankai home.
    val nankaiHome = normalizedHomeStation.isNotBlank() &&
        NankaiStationMaster.isNankaiSelection(normalizedHomeStation, resolvedEndpoint)
    // Compared after the same 駅 strip, so "和歌山駅" and "JR和歌山" both count as this destination.
    val destinationIsWakayama =
        destinationStation.value.trim().removeSuffix("駅") in setOf("JR和歌山", "和歌山")
    // A boarding station is asked for only when a home station is typed, it is not a Nankai home
    // and the destination is not one of the two names above.
    val needsBoardingStation = normalizedHomeStation.isNotBlank() && !nankaiHome && !destinationIsWakayama
    // A blank boarding station is accepted and left to automatic search; only a non-blank one that
    // resolveNankaiMainLineAlias cannot match blocks saving.
    val boardingUnresolved = needsBoardingStation && boardingStation.value.isNotBlank() &&
        resolveNankaiMainLineAlias(boardingStation.value) == null
    // Saving is blocked by a blank station, an unresolved line choice, any unparsable walk field
    // or an unknown boarding station; the sync section's save hint walks these cases in the same
    // order to name the one that applies.
    val canSaveTransit =
        normalizedHomeStation.isNotBlank() &&
            !ambiguousEndpoint &&
            homeWalkMinutes != null &&
            transferWalkMinutes != null &&
            campusWalkMinutes != null &&
            returnWalkMinutes != null &&
            !boardingUnresolved

    // Profile and session are read from storage once; the dialog, the account panel callbacks and
    // restores write fresh copies back into these holders.
    val userProfile = remember { mutableStateOf(loadUserProfile(context)) }
    val accountSession = remember { mutableStateOf(loadStoredAccountSession(context)) }
    val profileDialogOpen = remember { mutableStateOf(false) }
    val profileEditing = remember { mutableStateOf(false) }
    // Drafts for the profile dialog, seeded from the stored profile; the "利用者情報" row reloads them
    // from storage before opening the dialog.
    val studentIdInput = remember { mutableStateOf(userProfile.value.studentId) }
    val nicknameInput = remember { mutableStateOf(userProfile.value.nickname) }
    // Passed into the account section as its error message holder, which the profile row clears to
    // "" when it opens the dialog.
    val backupPin = remember { mutableStateOf("") }
    val backupPinValid = backupPin.value.isBlank() || isValidBackupPin(backupPin.value)
    val studentIdUnchanged = normalizeStudentIdInput(studentIdInput.value) == userProfile.value.studentId

    // Linked means a signed-in session and a stored student ID that passes isValidStudentId; in
    // that state the student ID is read-only and only the nickname is saved.
    val accountLinked =
        accountSession.value != null && isValidStudentId(userProfile.value.studentId)
    // A blank student ID counts as valid, and when linked the draft is not checked at all, since
    // it is not saved.
    val studentIdValid = accountLinked || studentIdInput.value.isBlank() || isValidStudentId(studentIdInput.value)
    // Saving needs a valid ID and something to save: when not linked, both fields blank leaves the
    // confirm button disabled, while a nickname alone with a blank ID is allowed.
    val profileSavable = studentIdValid &&
        (accountLinked || studentIdInput.value.isNotBlank() || nicknameInput.value.isNotBlank())

    // Refreshed after a successful restore, after account sync and after the account panel reports
    // a restored backup.
    val latestBackupLabel = remember { mutableStateOf(AppBackupManager.latestBackupLabel(context)) }
    // Shared with the account section as its status message, so a failed restore from the
    // confirmation dialog shows its error there.
    val restoreMessage = remember { mutableStateOf("") }
    // The account section's syncing flag; besides disabling the backup buttons, it disables the
    // restore confirm button while a sync runs.
    val backupBusy = remember { mutableStateOf(false) }
    // Set for the span of a confirmed restore, so a second confirm cannot start another restore
    // while one is running.
    val restoreBusy = remember { mutableStateOf(false) }
    val cloudBackupStatus = remember { mutableStateOf("") }
    val cloudRestoreStatus = remember { mutableStateOf("") }
    // A non-null value opens the restore confirmation; the account section sets it to Cloud,
    // Latest or a picked File.
    val restoreTarget = remember { mutableStateOf<RestoreTarget?>(null) }
    // Whether the shown transit settings are saved and in use; hiding them clears it.
    val transitSaved = remember { mutableStateOf(transitSettings.enabled) }

    // Only writes to storage; each caller reloads the profile afterwards so the holder shows what
    // was actually stored.
    fun updateUserProfile(profile: UserProfile) {
        saveUserProfile(context, profile.studentId, profile.nickname)
    }

    if (profileDialogOpen.value) {
        // Confirm applies the drafts, while dismiss and back close the dialog without saving; both
        // paths also clear profileEditing.
        AlertDialog(
            onDismissRequest = {
                profileDialogOpen.value = false
                profileEditing.value = false
            },
            confirmButton = {
                AppAction(
                    text = "実行",
                    onClick = {
                        if (!accountLinked) {
                            // Not linked: the student ID draft is normalized with
                            // normalizeStudentIdInput before it is stored, and the nickname is
                            // trimmed.
                            updateUserProfile(
                                userProfile.value.copy(
                                    nickname = nicknameInput.value.trim(),
                                    studentId = normalizeStudentIdInput(studentIdInput.value),
                                )
                            )
                        } else {
                            // Linked: the verified student ID in the stored profile is kept and
                            // only the nickname changes.
                            updateUserProfile(
                                userProfile.value.copy(nickname = nicknameInput.value.trim())
                            )
                        }
                        userProfile.value = loadUserProfile(context)
                        profileDialogOpen.value = false
                        profileEditing.value = false
                    },
                    enabled = profileSavable,
                )
            },
            dismissButton = {
                AppAction(
                    text = "戻る",
                    onClick = {
                        profileDialogOpen.value = false
                        profileEditing.value = false
                    },
                )
            },
            title = { Text("確認") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The stored ID is shown as plain text, so a linked user cannot edit it here.
                    if (accountLinked) {
                        Text(userProfile.value.studentId)
                    } else {
                        OutlinedTextField(
                            value = studentIdInput.value,
                            onValueChange = { studentIdInput.value = it },
                            label = { Text("学籍番号") },
                            isError = !studentIdValid,
                            singleLine = true,
                        )
                    }
                    OutlinedTextField(
                        value = nicknameInput.value,
                        onValueChange = { nicknameInput.value = it },
                        label = { Text("ニックネーム") },
                        singleLine = true,
                    )
                }
            }
        )
    }

    // Captured before the confirm button clears restoreTarget, so the launched coroutine still
    // knows which backup to restore.
    val pendingRestore = restoreTarget.value
    if (pendingRestore != null) {
        AlertDialog(
            onDismissRequest = { restoreTarget.value = null },
            confirmButton = {
                AppAction(
                    text = "このバックアップを復元する",
                    onClick = {
                        restoreTarget.value = null
                        scope.launch {
                            // Clearing the message first means a success leaves no status text
                            // behind, while a failure replaces it with the error.
                            restoreBusy.value = true
                            restoreMessage.value = ""
                            // Cloud goes to the account backup; Latest and File go to
                            // restoreFromPhone, which tells them apart.
                            val result = when (pendingRestore) {
                                RestoreTarget.Cloud -> restoreFromCloud(context)
                                else -> restoreFromPhone(context, pendingRestore)
                            }
                            // On success the label and profile are reloaded because the restore
                            // overwrote stored data, then the host is told through
                            // onBackupRestored.
                            result
                                .onSuccess {
                                    latestBackupLabel.value = AppBackupManager.latestBackupLabel(context)
                                    userProfile.value = loadUserProfile(context)
                                    onBackupRestored()
                                }
                                .onFailure {
                                    // A failure without a message gives an empty string, which
                                    // keeps the status row hidden.
                                    restoreMessage.value = it.message.orEmpty()
                                }
                            // Reached after either outcome, since runCatching inside
                            // restoreFromCloud and restoreFromPhone turns thrown errors into a
                            // failed Result.
                            restoreBusy.value = false
                        }
                    },
                    enabled = !backupBusy.value && !restoreBusy.value,
                )
            },
            dismissButton = {
                AppAction("キャンセル", { restoreTarget.value = null })
            },
            title = { Text("復元確認") },
            text = {
                Text(
                    text = when (pendingRestore) {
                        RestoreTarget.Cloud -> "クラウドバックアップで現在の設定、タスク、ノートなどを上書きします。"
                        else -> "端末のバックアップで現在の設定、タスク、ノートなどを上書きします。"
                    },
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    color = LocalHubTheme.current.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        )
    }

    // Saved across configuration changes, so rotating the device keeps the open section; 0 is the
    // menu.
    val backStep = rememberSaveable { mutableStateOf(0) }
    // Back leaves a section for the menu instead of leaving the tab; on the menu the handler is
    // off and back goes to the next handler.
    BackHandler(enabled = backStep.value != 0) { backStep.value = 0 }
    // A new list state per step resets the scroll position.
    val listState = remember(backStep.value) { LazyListState() }

    // The testTag lets UI tests find the list; imePadding keeps focused text fields above the
    // keyboard, and the horizontal padding applies to every item.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("settings-list")
            .pelbeNixBackdrop(LocalHubTheme.current)
            .statusBarsPadding()
            .imePadding()
            .padding(horizontal = ScreenPadding),
        state = listState,
        contentPadding = PaddingValues(top = 12.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Arguments are positional and must follow the parameter order of moreTabItems exactly;
        // many neighbours share a type such as MutableState<Boolean> or MutableState<String>, so a
        // swap still compiles but wires a holder to the wrong control.
        moreTabItems(
            sharedBuild,
            onOpenReleaseNotes,
            backStep,
            onOpenCampusMap,
            onOpenSetupGuide,
            context,
            visualThemeId,
            onThemeSelected,
            onOpenCampus,
            onOpenEnrollment,
            onOpenStudentCard,
            onOpenGradeInquiry,
            onOpenCredits,
            onOpenSyllabusSearch,
            onOpenCancelMakeup,
            onOpenCampusBulletins,
            onOpenReservations,
            onOpenSurvey,
            onOpenMoodle,
            onOpenLibraryGroupRoom,
            bannerVisible,
            uiState,
            onOpenSchedule,
            pinEditing,
            moodleSectionExpanded,
            onSyncMoodle,
            moodleCalendarEditing,
            stationQuery,
            onOpenMoodleCalendarExport,
            onSaveMoodleCalendarUrl,
            normalizedHomeStation,
            resolvedEndpoint,
            ambiguousEndpoint,
            needsBoardingStation,
            canSaveTransit,
            boardingUnresolved,
            boardingStation,
            viaStations,
            destinationStation,
            transitEditing,
            bannerDismissed,
            transitSectionExpanded,
            homeStationInput,
            homeStationEndpoint,
            homeStationConfirmed,
            homeStationDetail,
            transitAdvancedOpen,
            stationOptions,
            routePreference,
            homeWalkInput,
            transferWalkInput,
            campusWalkInput,
            returnWalkInput,
            onDisableTransitSettings,
            onSaveTransitSettings,
            homeWalkMinutes,
            transferWalkMinutes,
            campusWalkMinutes,
            returnWalkMinutes,
            sharedAiUnlocked,
            onSharedAiUnlockedChanged,
            accountLoading,
            onBackupRestored,
            onOpenLogout,
            scope,
            latestBackupLabel,
            accountPanelOpen,
            accountSession,
            restoreBusy,
            restoreMessage,
            userProfile,
            studentIdInput,
            nicknameInput,
            backupPin,
            profileEditing,
            profileDialogOpen,
            backupBusy,
            restoreTarget,
            transitSaved,
        )
    }
}

// Header item of the more tab: the hub header, or a back action and the title of the open settings section.
private fun LazyListScope.moreTabItem(onOpenTimetable: () -> Unit, moreTabView: MutableState<Int>) {
    item {
        // Read inside the item, so changing the section recomposes this header.
        val current = moreTabView.value
        when {
            current == 0 -> {
                // On the menu the hub header is shown and receives the given action.
                MoreHeader(onOpenTimetable)
            }
            else -> Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Remembered per holder, so the same lambda is passed while the holder is
                // unchanged; it returns to the menu just as the system back does.
                val backToMoreHub = remember(moreTabView) { { moreTabView.value = 0 } }
                AppAction(
                    text = "その他に戻る",
                    onClick = backToMoreHub,
                    modifier = Modifier.testTag("settings-section-back"),
                    symbol = UiSymbol.Back
                )
                // Section 4 has no case of its own and falls to the else title, as does any other
                // number.
                PlainHeader(
                    title = when (current) {
                        1 -> "大学サービス"
                        2 -> "同期・通学"
                        3 -> "アカウント"
                        5 -> "外観・文字"
                        else -> "AI機能・承認"
                    },
                    subtitle = "",
                    modifier = Modifier.testTag("settings-section-title")
                )
            }
        }
    }
}
// Opens the URL in an external app; failures are ignored.
private fun openUrl(context: Context, url: String) { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }

/**
 * Collapsible pair of external links inside the services card; expandExternal holds the open
 * state, so it is kept by the caller and survives this card leaving the composition.
 */
@Composable private fun ColumnScope.sectionCard(onOpenMoodle: () -> Unit, onOpenLibrary: () -> Unit, expandExternal: MutableState<Boolean>) {
    val expanded = expandExternal.value
    SettingsToggleRow(
        title = "外部リンク",
        subtitle = if (expanded) "Moodleと図書館予約を表示中" else "Moodle、図書館予約",
        expanded = expanded,
        onClick = remember { { expandExternal.value = !expandExternal.value } }
    )
    if (expanded) {
        ServiceRow(
            "Moodle",
            "授業資料・課題",
            onOpenMoodle
        )
        ServiceRow(
            "図書館グループ学習室予約",
            "予約システム",
            onOpenLibrary,
            false
        )
    }
}

// Builds the lazy list items of the More tab, choosing which sections to show from the
// selected section state (0 menu, 1 university services, 2 sync, 3 account, 4 AI, 5 appearance).
private fun LazyListScope.moreTabItems(
    sharedBuild: Boolean,
    onOpenReleaseNotes: () -> Unit,
    backStep: MutableState<Int>,
    onOpenCampusMap: () -> Unit,
    onOpenSetupGuide: () -> Unit,
    context: Context,
    visualThemeId: String,
    onThemeSelected: (String) -> Unit,
    onOpenCampus: () -> Unit,
    onOpenEnrollment: () -> Unit,
    onOpenStudentCard: () -> Unit,
    onOpenGradeInquiry: () -> Unit,
    onOpenCredits: () -> Unit,
    onOpenSyllabusSearch: () -> Unit,
    onOpenCancelMakeup: () -> Unit,
    onOpenCampusBulletins: () -> Unit,
    onOpenReservations: () -> Unit,
    onOpenSurvey: () -> Unit,
    onOpenMoodle: () -> Unit,
    onOpenLibraryGroupRoom: () -> Unit,
    bannerVisible: MutableState<Boolean>,
    uiState: HubUiState,
    onOpenSchedule: () -> Unit,
    pinEditing: MutableState<Boolean>,
    moodleSectionExpanded: MutableState<Boolean>,
    onSyncMoodle: () -> Unit,
    moodleCalendarEditing: MutableState<Boolean>,
    stationQuery: MutableState<String>,
    onOpenMoodleCalendarExport: () -> Unit,
    onSaveMoodleCalendarUrl: (String) -> Unit,
    normalizedHomeStation: String,
    resolvedEndpoint: String,
    ambiguousEndpoint: Boolean,
    needsBoardingStation: Boolean,
    canSaveTransit: Boolean,
    boardingUnresolved: Boolean,
    boardingStation: MutableState<String>,
    viaStations: MutableState<String>,
    destinationStation: MutableState<String>,
    transitEditing: MutableState<Boolean>,
    bannerDismissed: MutableState<Boolean>,
    transitSectionExpanded: MutableState<Boolean>,
    homeStationInput: MutableState<String>,
    homeStationEndpoint: MutableState<String>,
    homeStationConfirmed: MutableState<Boolean>,
    homeStationDetail: MutableState<String>,
    transitAdvancedOpen: MutableState<Boolean>,
    stationOptions: MutableState<List<TransitStationOption>>,
    routePreference: MutableState<String>,
    homeWalkInput: MutableState<String>,
    transferWalkInput: MutableState<String>,
    campusWalkInput: MutableState<String>,
    returnWalkInput: MutableState<String>,
    onDisableTransitSettings: () -> Unit,
    onSaveTransitSettings: (TransitSettingsSaveRequest) -> Unit,
    homeWalkMinutes: Int?,
    transferWalkMinutes: Int?,
    campusWalkMinutes: Int?,
    returnWalkMinutes: Int?,
    sharedAiUnlocked: Boolean,
    onSharedAiUnlockedChanged: (Boolean) -> Unit,
    accountLoading: MutableState<Boolean>,
    onBackupRestored: () -> Unit,
    onOpenLogout: () -> Unit,
    scope: CoroutineScope,
    latestBackupLabel: MutableState<String>,
    accountPanelOpen: MutableState<Boolean>,
    accountSession: MutableState<PelbeNixAccountSession?>,
    restoreBusy: MutableState<Boolean>,
    restoreMessage: MutableState<String>,
    userProfile: MutableState<UserProfile>,
    studentIdInput: MutableState<String>,
    nicknameInput: MutableState<String>,
    backupPin: MutableState<String>,
    profileEditing: MutableState<Boolean>,
    profileDialogOpen: MutableState<Boolean>,
    backupBusy: MutableState<Boolean>,
    restoreTarget: MutableState<RestoreTarget?>,
    transitSaved: MutableState<Boolean>,
) {
    // The selected section (0 menu, 1 university services, 2 sync, 3 account, 4 AI, 5 appearance)
    // is the back step of the More tab.
    val selectedSection = backStep
    // The AI admin card is for personal builds only.
    val aiAdminHidden = sharedBuild
    // The menu header gets onOpenReleaseNotes as its action.
    moreTabItem(onOpenReleaseNotes, selectedSection)
    // ── 設定・サービス ──
    if (selectedSection.value == 0) {
        // Each menu row that opens a section only changes the section number; the campus map and
        // setup guide rows call their host callbacks instead.
        item {
            SectionCard(
                title = "設定・サービス",
                subtitle = ""
            ) {
                // Keyed on the holder, so the click lambdas keep their identity across
                // recompositions.
                ServiceRow(
                    title = "外観・文字",
                    subtitle = "テーマ・文字サイズ・フォント",
                    onClick = remember(selectedSection) { { selectedSection.value = 5 } }
                )
                ServiceRow(
                    title = "大学サービス",
                    subtitle = "教育サポート・Moodle・図書館",
                    onClick = remember(selectedSection) { { selectedSection.value = 1 } }
                )
                ServiceRow(
                    title = "キャンパスマップ（3D）",
                    subtitle = "栄谷キャンパス立体地図・教室検索・徒歩ルート",
                    onClick = onOpenCampusMap
                )
                ServiceRow(
                    title = "同期・通学",
                    subtitle = "予定とタスクの更新・通学経路",
                    onClick = remember(selectedSection) { { selectedSection.value = 2 } }
                )
                ServiceRow(
                    title = "アカウント・バックアップ",
                    subtitle = "ログイン・端末間の受け渡し・利用者情報",
                    onClick = remember(selectedSection) { { selectedSection.value = 3 } }
                )
                ServiceRow(
                    title = "AI機能・承認",
                    subtitle = "利用申請・承認状態の確認",
                    onClick = remember(selectedSection) { { selectedSection.value = 4 } }
                )
                ServiceRow(
                    title = "はじめての設定ガイド",
                    subtitle = "アカウント・同期・時間割の手順を確認",
                    onClick = onOpenSetupGuide,
                    showDivider = false
                )
            }
        }
    }
    // ── このアプリについて（プライバシー・サポートの確認導線） ──
    if (selectedSection.value == 0) {
        item {
            // Keyed on the item scope and the context, so the lambda is rebuilt only when one of
            // them changes.
            val openUrl = remember(this, context) {
                { url: String -> openUrl(context, url) }
            }
            SectionCard(
                title = "このアプリについて",
                subtitle = ""
            ) {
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
    // Appearance is two list items, so the theme picker and the font settings scroll as separate
    // rows.
    if (selectedSection.value == 5) {
        item { ThemePicker(selectedId = visualThemeId, onThemeSelected = onThemeSelected) }
    }
    if (selectedSection.value == 5) {
        item {
            // The body font and text size are saved by the settings card itself, so nothing chosen
            // here reaches onThemeSelected.
            PelbeNixFontSettings()
        }
    }
    // ── 学内サービス ──
    if (selectedSection.value == 1) {
        item {
            SectionCard(
                title = "学内ポータル",
                subtitle = "",
            ) {
                // Each row hands off to its host callback; an empty subtitle is passed as "".
                ServiceRow(title = "教育サポートシステム", subtitle = "トップページ", onClick = onOpenCampus)
                ServiceRow(title = "履修登録", subtitle = "", onClick = onOpenEnrollment)
                ServiceRow(title = "学生証", subtitle = "スマホ学生証", onClick = onOpenStudentCard)
                ServiceRow(title = "成績", subtitle = "履修成績の照会", onClick = onOpenGradeInquiry)
                ServiceRow(title = "単位", subtitle = "修得単位の確認", onClick = onOpenCredits)
                ServiceRow(title = "シラバス", subtitle = "授業情報の検索", onClick = onOpenSyllabusSearch)
                ServiceRow(title = "休講・補講", subtitle = "", onClick = onOpenCancelMakeup)
                ServiceRow(title = "掲示板", subtitle = "学内掲示の確認", onClick = onOpenCampusBulletins)
                ServiceRow(title = "施設予約", subtitle = "予約状況の確認", onClick = onOpenReservations)
                ServiceRow(title = "アンケート", subtitle = "", onClick = onOpenSurvey, showDivider = false)
            }
        }
    }
    if (selectedSection.value == 1) {
        item {
            SectionCard(
                title = "Moodle・図書館",
                subtitle = "",
            ) {
                // Passes bannerVisible as the open state of the external links.
                sectionCard(onOpenMoodle, onOpenLibraryGroupRoom, bannerVisible)
            }
        }
    }
    // ── 同期・タスク管理 ──
    if (selectedSection.value == 2) {
        item {
            SectionCard(
                title = "同期・タスク管理",
                subtitle = "",
            ) {
                // Positional call: the holders land under the sync section's own names, e.g.
                // stationQuery is its calendar URL input, pinEditing its second URL-form flag,
                // transitSectionExpanded and bannerDismissed its commute and return flags,
                // transitAdvancedOpen its preview flag, and homeStationInput its station text.
                MoreTabSyncSection(uiState, onOpenSchedule, moodleSectionExpanded, moodleCalendarEditing, onSyncMoodle, pinEditing, stationQuery, onOpenMoodleCalendarExport, onSaveMoodleCalendarUrl, normalizedHomeStation, resolvedEndpoint, ambiguousEndpoint, needsBoardingStation, canSaveTransit, boardingUnresolved, boardingStation, viaStations, destinationStation, transitSaved, transitSectionExpanded, bannerDismissed, homeStationInput, homeStationEndpoint, homeStationConfirmed, homeStationDetail, transitAdvancedOpen, stationOptions, routePreference, homeWalkInput, transferWalkInput, campusWalkInput, returnWalkInput, onDisableTransitSettings, onSaveTransitSettings, homeWalkMinutes, transferWalkMinutes, campusWalkMinutes, returnWalkMinutes)
            }
        }
    }
    if (selectedSection.value == 4) {
        // Shown in section 4 in every build; the admin card below is added only when aiAdminHidden
        // is false.
        item { SharedAiAccessCard(sharedAiUnlocked, onSharedAiUnlockedChanged) }
    }
    if (selectedSection.value == 4 && !aiAdminHidden) {
        item {
            // Remembered inside the item, so the admin menu folds again whenever the item leaves
            // the list, e.g. on going back to the menu.
            val aiAdminToggle = remember { mutableStateOf(false) }
            PersonalAiCodeAdminCard(
                unlocked = aiAdminToggle.value,
                onToggle = remember { { aiAdminToggle.value = !aiAdminToggle.value } }
            )
        }
    }
    // ── アカウント・バックアップ ──
    if (selectedSection.value == 3) {
        item {
            SectionCard(
                title = "アカウント・バックアップ",
                subtitle = "",
            ) {
                // Positional again: accountPanelOpen is the info panel state, accountLoading the
                // status error flag, restoreMessage the status text, backupPin the error message,
                // profileDialogOpen the editor visibility and backupBusy the syncing flag.
                MoreTabSectionContent(context, onBackupRestored, onOpenLogout, scope, latestBackupLabel, accountPanelOpen, accountSession, accountLoading, restoreMessage, userProfile, studentIdInput, nicknameInput, backupPin, profileEditing, profileDialogOpen, backupBusy, restoreTarget)
            }
        }
    }
}

/**
 * Renders the sync card: a schedule sync row, the Moodle task section with its calendar URL form,
 * and the commute and return form with its save actions and AI draft panel. Every holder is bound
 * with a delegate, so assignments here write straight into MoreTab's state, and MoreTab recomputes
 * the derived checks passed in here as plain values on the next pass. Each edit in the commute
 * form clears the preview and saved flags, so a saved form offers its save button again as soon as
 * anything changes.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.MoreTabSyncSection(
    state: HubUiState,
    onScheduleSync: () -> Unit,
    moodleExpandedState: MutableState<Boolean>,
    moodleUrlEditingState: MutableState<Boolean>,
    onMoodleSync: () -> Unit,
    moodleUrlSavingState: MutableState<Boolean>,
    moodleUrlInputState: MutableState<String>,
    onOpenMoodleUrlPage: () -> Unit,
    onSaveMoodleUrl: (String) -> Unit,
    homeStation: String,
    homeStationEndpoint: String,
    homeStationAmbiguous: Boolean,
    needsNankaiInterchange: Boolean,
    canSaveTransit: Boolean,
    nankaiInterchangeInvalid: Boolean,
    nankaiInterchangeState: MutableState<String>,
    routeNoteState: MutableState<String>,
    destinationState: MutableState<String>,
    transitSavedState: MutableState<Boolean>,
    commuteEnabledState: MutableState<Boolean>,
    returnEnabledState: MutableState<Boolean>,
    stationQueryState: MutableState<String>,
    stationEndpointState: MutableState<String>,
    stationSelectedState: MutableState<Boolean>,
    stationDetailState: MutableState<String>,
    transitPreviewShownState: MutableState<Boolean>,
    stationSuggestionsState: MutableState<List<TransitStationOption>>,
    routePreferenceState: MutableState<String>,
    homeToStationInputState: MutableState<String>,
    transferMarginInputState: MutableState<String>,
    stationToCampusInputState: MutableState<String>,
    campusToStationInputState: MutableState<String>,
    onResetTransit: () -> Unit,
    onSaveTransit: (TransitSettingsSaveRequest) -> Unit,
    homeToStationMinutes: Int?,
    transferMarginMinutes: Int?,
    stationToCampusMinutes: Int?,
    campusToStationMinutes: Int?
) {
    // The by delegates read and write the holders' values, so assigning to these locals updates
    // MoreTab's state.
    var moodleExpanded by moodleExpandedState
    var moodleUrlEditing by moodleUrlEditingState
    var moodleUrlSaving by moodleUrlSavingState
    var moodleUrlInput by moodleUrlInputState
    var nankaiInterchange by nankaiInterchangeState
    var routeNote by routeNoteState
    var destination by destinationState
    var transitSaved by transitSavedState
    var commuteEnabled by commuteEnabledState
    var returnEnabled by returnEnabledState
    var stationQuery by stationQueryState
    var stationEndpoint by stationEndpointState
    var stationSelected by stationSelectedState
    var stationDetail by stationDetailState
    var transitPreviewShown by transitPreviewShownState
    var stationSuggestions by stationSuggestionsState
    var routePreference by routePreferenceState
    var homeToStationInput by homeToStationInputState
    var transferMarginInput by transferMarginInputState
    var stationToCampusInput by stationToCampusInputState
    var campusToStationInput by campusToStationInputState

    // The subtitle comes from scheduleSavedStatus over the current week schedule; tapping calls
    // the schedule sync host.
    ServiceRow("スケジュール同期", scheduleSavedStatus(state.weekSchedule), onScheduleSync)
    Spacer(Modifier.height(8.dp))
    // When configured, the summary reads "設定済み / 最終同期 " followed by the formatted last task sync
    // time.
    val moodleSummary = if (state.syncState.moodleCalendarUrlConfigured) {
        "設定済み / 最終同期 " + formatSyncMoment(state.syncState.lastTaskSyncAtMillis)
    } else {
        "カレンダーURL未設定"
    }
    SettingsToggleRow(
        "Moodleタスク管理",
        moodleSummary,
        moodleExpanded,
        {
            // Expanding with no URL yet opens the URL form at once.
            moreTabCalendarToggle(state, moodleExpandedState, moodleUrlEditingState)
        }
    )
    // The sync and URL buttons appear only when a URL is configured; without one, only the form
    // below is shown.
    if (moodleExpanded) {
        Spacer(Modifier.height(10.dp))
        if (state.syncState.moodleCalendarUrlConfigured) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                moreTabSyncButtons(onMoodleSync, moodleUrlEditingState, moodleUrlSavingState)
            }
        }
        // The URL form stays visible until a calendar URL has been configured.
        if (moodleUrlEditing || moodleUrlSaving || !state.syncState.moodleCalendarUrlConfigured) {
            Spacer(Modifier.height(10.dp))
            SettingsSectionIntro(
                "Moodleタスクを同期するには",
                "URL取得画面でカレンダーをエクスポートし、生成されたURLをコピーしてここに貼り付けます。保存後はMoodleにログインし直さなくても、課題や小テストを同期できます。"
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = moodleUrlInput,
                onValueChange = { moodleUrlInput = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("カレンダーURL") },
                placeholder = { Text("https://") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                minLines = 2,
                colors = seasideTextFieldColors()
            )
            Spacer(Modifier.height(8.dp))
            // Buttons are aligned to the end and wrap onto a new row on narrow screens.
            FlowRow(
                modifier = Modifier.fillMaxWidth().testTag("moodle-url-actions"),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                moreTabSaveRow(onOpenMoodleUrlPage, state, onSaveMoodleUrl, moodleUrlSavingState, moodleUrlEditingState, moodleUrlInputState)
            }
        }
    }
    Spacer(Modifier.height(16.dp))
    HorizontalDivider(color = LocalHubTheme.current.border)
    Spacer(Modifier.height(4.dp))
    // The last argument is true while the form holds unsaved values.
    val transitSummary = formatTransitSummary(
        homeStation,
        homeStationEndpoint,
        nankaiInterchange,
        routeNote,
        destination,
        !transitSaved
    )
    // Shown as expanded when either the commute or the return flag is set.
    SettingsToggleRow(
        "通学・帰宅提案",
        transitSummary,
        commuteEnabled || returnEnabled,
        {
            // Turns both flags on when both are off, and otherwise turns both off. For example,
            // unsaved settings start with commute true and return false, so the first tap gives
            // enable = false and closes the form.
            val enable = !commuteEnabled && !returnEnabled
            commuteEnabled = enable
            returnEnabled = enable
            // Reopening a saved form drops the saved mark, so the button reads "保存" again.
            if (enable && transitSaved) {
                transitSaved = false
            }
        }
    )
    // The whole commute form lives under this condition, so closing it keeps the typed values in
    // the holders.
    if (commuteEnabled || returnEnabled) {
        Spacer(Modifier.height(10.dp))
        SettingsSectionIntro(
            "通学・帰宅ルートを設定",
            "最寄り駅を選んで保存すると、南海全線・JR・近鉄・地下鉄・和歌山バスを組み合わせて、その日の授業に合う経路を自動で探します。"
        )
        Spacer(Modifier.height(12.dp))
        // Typing replaces the station query (at most 40 characters) and drops the picked endpoint,
        // the detail and the confirmation, so the endpoint is resolved again from suggestions or
        // the local lookup.
        OutlinedTextField(
            value = stationQuery,
            onValueChange = {
                stationQuery = it.take(40)
                stationEndpoint = ""
                stationSelected = false
                stationDetail = ""
                transitPreviewShown = false
                transitSaved = false
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("自宅の最寄り駅") },
            placeholder = { Text("例: 和歌山市") },
            supportingText = {
                Text(
                    when {
                        // The hint checks in order: no station, an ambiguous name, a pick with
                        // detail, a pick without detail; otherwise it asks the user to pick a
                        // suggestion.
                        homeStation.isBlank() -> "駅名を入力すると路線の候補が出ます。"
                        homeStationAmbiguous -> "同じ名前の駅が複数あります。下の候補から利用する路線を選んでください。"
                        stationSelected && stationDetail.isNotBlank() -> "選択済み：" + homeStation + "（" + stationDetail + "）"
                        stationSelected -> "選択済み：" + homeStation
                        else -> "下の候補から利用する路線を選んでください。"
                    }
                )
            },
            isError = homeStationAmbiguous,
            singleLine = true,
            colors = transitTextFieldColors()
        )
        // The suggestions callback fills stationOptions in MoreTab, which drives matchingOptions
        // and the ambiguity check.
        RemoteTransitStationSuggestionList(
            stationQuery,
            stationSelected,
            "駅の候補（南海・JR・近鉄・地下鉄など）",
            { stationSuggestions = it },
            { selected ->
                stationQuery = selected.name
                // A pick sets name, endpoint and detail together and marks the station confirmed,
                // which clears the ambiguity error on the next pass.
                stationEndpoint = selected.endpoint
                stationDetail = selected.detail
                stationSelected = true
                transitPreviewShown = false
                transitSaved = false
            }
        )
        Spacer(Modifier.height(14.dp))
        // A new destination can change needsBoardingStation in MoreTab, which shows or hides the
        // boarding picker below.
        TransitDestinationSelector(destination) {
            destination = it
            transitPreviewShown = false
            transitSaved = false
        }
        // Shown only when needsBoardingStation holds; when it is hidden, the boarding station and
        // note are sent blank, since moreTabSaveRequestAction uses them only when this flag is
        // set.
        if (needsNankaiInterchange) {
            Spacer(Modifier.height(14.dp))
            TransitNankaiInterchangePicker(nankaiInterchange) {
                nankaiInterchange = it
                transitPreviewShown = false
                transitSaved = false
            }
            Spacer(Modifier.height(10.dp))
            // The note is cut to 120 characters.
            OutlinedTextField(
                value = routeNote,
                onValueChange = {
                    routeNote = it.take(120)
                    transitPreviewShown = false
                    transitSaved = false
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("乗換メモ") },
                placeholder = { Text("任意") },
                supportingText = { Text("空欄なら自動で経路を探します。") },
                singleLine = true,
                colors = transitTextFieldColors()
            )
        }
        Spacer(Modifier.height(14.dp))
        TransitPreferenceSelector(routePreference) {
            routePreference = it
            transitPreviewShown = false
            transitSaved = false
        }
        Spacer(Modifier.height(14.dp))
        Text(
            "徒歩時間",
            color = LocalHubTheme.current.primary,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(6.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only digits are kept and cut to two, e.g. "1a5" becomes "15" and "123" becomes "12";
            // the third argument matches the default that moreTabSaveRequestAction uses when this
            // value is missing.
            TransitMinutesField("自宅→駅", homeToStationInput, "10") {
                homeToStationInput = it.filter { ch -> ch.isDigit() }.take(2)
                transitPreviewShown = false
                transitSaved = false
            }
            TransitMinutesField("乗換余裕", transferMarginInput, "8") {
                transferMarginInput = it.filter { ch -> ch.isDigit() }.take(2)
                transitPreviewShown = false
                transitSaved = false
            }
            TransitMinutesField("駅→大学", stationToCampusInput, "20") {
                stationToCampusInput = it.filter { ch -> ch.isDigit() }.take(2)
                transitPreviewShown = false
                transitSaved = false
            }
            TransitMinutesField("大学→駅", campusToStationInput, "25") {
                campusToStationInput = it.filter { ch -> ch.isDigit() }.take(2)
                transitPreviewShown = false
                transitSaved = false
            }
        }
        Spacer(Modifier.height(12.dp))
        // The hint follows the same order as canSaveTransit's checks; the last case stands for any
        // unparsable walk field, since the earlier checks rule out the other causes.
        if (!canSaveTransit) {
            val saveHint = when {
                homeStation.isBlank() -> "保存するには自宅の最寄り駅を入力してください。"
                homeStationAmbiguous -> "同じ名前の駅が複数あるため、上の候補から路線を選んでください。"
                nankaiInterchangeInvalid -> "南海本線へ乗り換える駅を候補から選ぶか、空欄（自動）にしてください。"
                else -> "保存するには徒歩時間を入力してください。"
            }
            Text(
                saveHint,
                color = LocalHubTheme.current.muted,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
        }
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Hide turns the suggestions off; save sends the settings and closes the form.
            moreTabSaveSection(
                onResetTransit,
                needsNankaiInterchange,
                homeStation,
                homeStationEndpoint,
                onSaveTransit,
                homeToStationMinutes,
                transferMarginMinutes,
                stationToCampusMinutes,
                campusToStationMinutes,
                canSaveTransit,
                commuteEnabledState,
                transitSavedState,
                returnEnabledState,
                transitPreviewShownState,
                nankaiInterchangeState,
                stationQueryState,
                stationEndpointState,
                stationDetailState,
                stationSelectedState,
                routeNoteState,
                destinationState,
                routePreferenceState
            )
        }
        Spacer(Modifier.height(12.dp))
        // The AI draft fills the home↔campus timetable of these settings (behind the AI gate).
        TransitAiDraftPanel(homeStation, nankaiInterchange, routePreference)
    }
}

/**
 * Flips the section's open state and shows the URL editor only when opening without a configured
 * URL. For example, configured = false and expanded = false give expanded = true and editor =
 * true; closing always hides the editor.
 */
private fun moreTabCalendarToggle(
    state: HubUiState,
    calendarExpanded: MutableState<Boolean>,
    urlEditorShown: MutableState<Boolean>
) {
    calendarExpanded.value = !calendarExpanded.value
    urlEditorShown.value = calendarExpanded.value && !state.syncState.moodleCalendarUrlConfigured
}

/**
 * Sync and URL-settings buttons for a configured calendar; urlEditorShown and calendarExpanded
 * receive the sync section's editing flag and its second URL-form flag.
 */
@Composable
private fun FlowRowScope.moreTabSyncButtons(
    onSync: () -> Unit,
    urlEditorShown: MutableState<Boolean>,
    calendarExpanded: MutableState<Boolean>
) {
    AppAction(
        text = "同期する",
        onClick = onSync,
        symbol = UiSymbol.Refresh,
        primary = !(urlEditorShown.value || calendarExpanded.value)
    )
    val label = if (urlEditorShown.value) "URL設定を閉じる" else "URL設定"
    // Sets both flags to the same new value, so one tap opens or closes the form whichever flag
    // held it open.
    val toggleEditor = remember {
        {
            urlEditorShown.value = !urlEditorShown.value
            calendarExpanded.value = urlEditorShown.value
        }
    }
    AppAction(
        text = label,
        onClick = toggleEditor,
        symbol = UiSymbol.Settings
    )
}

/**
 * Actions under the calendar URL field: open the URL page, cancel (offered only when a URL is
 * configured, since without one the form cannot close) and save.
 */
@Composable
private fun FlowRowScope.moreTabSaveRow(
    onLink: () -> Unit,
    hubState: HubUiState,
    onSave: (String) -> Unit,
    calendarExpanded: MutableState<Boolean>,
    urlEditorShown: MutableState<Boolean>,
    urlText: MutableState<String>
) {
    AppAction(text = "URL取得画面", onClick = onLink, symbol = UiSymbol.Link)
    if (hubState.syncState.moodleCalendarUrlConfigured) {
        val onCancel = remember {
            {
                calendarExpanded.value = false
                urlEditorShown.value = false
            }
        }
        AppAction(text = "キャンセル", onClick = onCancel)
    }
    val canSave = urlText.value.trim().startsWith("https://")
    // Keyed on onSave, so a new host callback replaces the lambda; the holders are read at click
    // time.
    val onSaveClick = remember(onSave) {
        { moreTabSaveAction(onSave, urlText, calendarExpanded, urlEditorShown) }
    }
    AppAction(
        text = "保存",
        onClick = onSaveClick,
        primary = true,
        enabled = canSave
    )
}

/**
 * Passes the URL text to the host, then clears it and both form flags; the form still shows until
 * the hub reports a configured URL.
 */
private fun moreTabSaveAction(
    onSave: (String) -> Unit,
    address: MutableState<String>,
    calendarExpanded: MutableState<Boolean>,
    urlEditorShown: MutableState<Boolean>
) {
    onSave(address.value)
    address.value = ""
    calendarExpanded.value = false
    urlEditorShown.value = false
}

/**
 * Hide and save buttons of the commute form. The parameters carry the sync section's holders under
 * other names: editing is the commute flag, linkVisible the return flag, detailVisible the preview
 * flag, alias the boarding station, stationNameState and stationIdState the station text and
 * endpoint, memoText the route note, lineText the destination and platformText the route
 * preference.
 */
@Composable
private fun FlowRowScope.moreTabSaveSection(
    onHide: () -> Unit,
    useAlias: Boolean,
    stationName: String,
    stationId: String,
    onSave: (TransitSettingsSaveRequest) -> Unit,
    nearbyLimit: Int?,
    walkLimit: Int?,
    transferLimit: Int?,
    searchLimit: Int?,
    saveEnabled: Boolean,
    editing: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    linkVisible: MutableState<Boolean>,
    detailVisible: MutableState<Boolean>,
    alias: MutableState<String>,
    stationNameState: MutableState<String>,
    stationIdState: MutableState<String>,
    detailText: MutableState<String>,
    detailShown: MutableState<Boolean>,
    memoText: MutableState<String>,
    lineText: MutableState<String>,
    platformText: MutableState<String>
) {
    // Calls the host's disable action, then sets the commute flag to true and clears the saved,
    // return and preview flags, so the form stays open and unsaved.
    val onHideClick = remember(onHide) {
        {
            onHide()
            editing.value = true
            saved.value = false
            linkVisible.value = false
            detailVisible.value = false
        }
    }
    AppAction(text = "非表示にする", onClick = onHideClick)
    // After a save the button reads "保存済み" until an edit clears the saved flag.
    val label = if (saved.value) "保存済み" else "保存"
    // Keyed on the plain values that change with the form; the holders are read inside at click
    // time, so they need no key.
    val onSaveClick = remember(
        useAlias,
        stationName,
        stationId,
        onSave,
        nearbyLimit,
        walkLimit,
        transferLimit,
        searchLimit
    ) {
        {
            moreTabSaveRequestAction(
                useAlias = useAlias,
                stationName = stationName,
                stationId = stationId,
                onSave = onSave,
                nearbyLimit = nearbyLimit,
                walkLimit = walkLimit,
                transferLimit = transferLimit,
                searchLimit = searchLimit,
                alias = alias,
                stationNameState = stationNameState,
                stationIdState = stationIdState,
                detailText = detailText,
                detailShown = detailShown,
                memoText = memoText,
                lineText = lineText,
                platformText = platformText,
                saved = saved,
                editing = editing,
                linkVisible = linkVisible,
                detailVisible = detailVisible
            )
        }
    }
    AppAction(
        text = label,
        onClick = onSaveClick,
        primary = true,
        enabled = saveEnabled
    )
}

/**
 * Normalizes the form, writes the normalized values back into the holders and sends one
 * TransitSettingsSaveRequest to the host, then marks the form saved and closes it. The boarding
 * station and the route note are sent only when useAlias is set; otherwise both go out blank and
 * the boarding holder is cleared.
 */
private fun moreTabSaveRequestAction(
    useAlias: Boolean,
    stationName: String,
    stationId: String,
    onSave: (TransitSettingsSaveRequest) -> Unit,
    nearbyLimit: Int?,
    walkLimit: Int?,
    transferLimit: Int?,
    searchLimit: Int?,
    alias: MutableState<String>,
    stationNameState: MutableState<String>,
    stationIdState: MutableState<String>,
    detailText: MutableState<String>,
    detailShown: MutableState<Boolean>,
    memoText: MutableState<String>,
    lineText: MutableState<String>,
    platformText: MutableState<String>,
    saved: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    linkVisible: MutableState<Boolean>,
    detailVisible: MutableState<Boolean>
) {
    val empty = ""
    // A boarding station that resolveNankaiMainLineAlias cannot match becomes "", so a blank value
    // means automatic choice.
    val aliasName = if (useAlias) {
        resolveNankaiMainLineAlias(alias.value).orEmpty()
    } else {
        empty
    }
    // Writes back the normalized station and the resolved endpoint, so the field shows e.g. "和歌山市"
    // after "和歌山市駅" was saved.
    stationNameState.value = stationName
    stationIdState.value = stationId
    // With no endpoint, the old detail and confirmation stay as they were.
    if (stationId.isNotBlank()) {
        detailText.value = describeTransitStationDetail(stationName, stationId, aliasName)
        detailShown.value = true
    }
    // The boarding field shows the resolved name after saving.
    alias.value = aliasName
    val extra = if (useAlias) {
        memoText.value.trim()
    } else {
        empty
    }
    val lineName = lineText.value
    val platform = platformText.value
    // Null limits fall back to defaults. For example, walkLimit = null sends transferWalkMinutes = 8.
    val nearby = nearbyLimit ?: 10
    val walk = walkLimit ?: 8
    val transfer = transferLimit ?: 20
    val search = searchLimit ?: 25
    // Holder values map to the request fields: lineText is the destination name and platformText
    // the route preference.
    onSave(
        TransitSettingsSaveRequest(
            homeStation = stationName,
            homeStationEndpoint = stationId,
            viaStations = extra,
            boardingNankaiStation = aliasName,
            destinationStationName = lineName,
            routePreference = platform,
            homeStationWalkMinutes = nearby,
            transferWalkMinutes = walk,
            campusWalkMinutes = transfer,
            returnWalkMinutes = search
        )
    )
    // Clearing the commute, return and preview flags closes the form; saved keeps the button label
    // at "保存済み".
    saved.value = true
    editing.value = false
    linkVisible.value = false
    detailVisible.value = false
}

// Account, backup and sync content of the more tab's section card.
@Composable
private fun ColumnScope.MoreTabSectionContent(
    context: Context,
    onRestored: () -> Unit,
    onLogout: () -> Unit,
    scope: CoroutineScope,
    backupLabelState: MutableState<String>,
    userInfoExpandedState: MutableState<Boolean>,
    accountSessionState: MutableState<PelbeNixAccountSession?>,
    statusExpandedState: MutableState<Boolean>,
    statusMessageState: MutableState<String>,
    userProfileState: MutableState<UserProfile>,
    studentIdState: MutableState<String>,
    nicknameState: MutableState<String>,
    errorMessageState: MutableState<String>,
    isEditingState: MutableState<Boolean>,
    isEditorVisibleState: MutableState<Boolean>,
    isSyncingState: MutableState<Boolean>,
    restoreTargetState: MutableState<RestoreTarget?>
) {
        // Same text as the MetaRow further down, as both read backupLabelState.
        val lastBackup = "最新バックアップ: ${backupLabel(backupLabelState)}"
        
        SettingsToggleRow(
            title = "利用者情報とバックアップ",
            subtitle = lastBackup,
            expanded = isUserInfoExpanded(userInfoExpandedState)
        ) {
            setUserInfoExpanded(userInfoExpandedState, !isUserInfoExpanded(userInfoExpandedState))
        }
       
        // Everything below, including the sync and restore buttons, is shown only while the panel
        // is open.
        if (isUserInfoExpanded(userInfoExpandedState)) {
            Spacer(modifier = Modifier.height(8.dp))
        
        // Login or logout replaces the session, clears the error flag and reports the change in
        // the status message. When the account reports a verified student ID, that ID is stored
        // with the current nickname and the profile holder is reloaded, which lets MoreTab treat
        // the profile as linked.
        PelbeNixAccountPanel(
            session = accountSession(accountSessionState),
            onSessionChanged = { updatedSession ->
                setAccountSession(accountSessionState, updatedSession)
                setStatusExpanded(statusExpandedState, false)
                setStatusMessage(
                    statusMessageState,
                    if (updatedSession == null) "WaDailyアカウントからログアウトしました。" else "WaDailyアカウントへログインしました。"
                )
            },
            onAccountProfileReady = { verifiedStudentId ->
                val currentProfile = loadUserProfile(context)
                saveUserProfile(
                    context = context,
                    studentId = verifiedStudentId,
                    nickname = currentProfile.nickname
                )
                setUserProfile(userProfileState, loadUserProfile(context))
            },
            onBackupRestored = {
                onBackupLoaded(
                    context = context,
                    onRestored = onRestored,
                    backupLabelState = backupLabelState,
                    userProfileState = userProfileState
                )
            }
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Reloads the profile and drafts from storage and clears the error message, then opens
        // MoreTab's profile dialog through the editor visibility flag.
        ServiceRow(
            title = "利用者情報",
            subtitle = "確認済み学籍番号とニックネームの確認・編集",
            onClick = {
                val currentProfile = loadUserProfile(context)
                setUserProfile(userProfileState, currentProfile)
                setStudentId(studentIdState, currentProfile.studentId)
                setNickname(nicknameState, currentProfile.nickname)
                setErrorMessage(errorMessageState, "")
                setEditing(isEditingState, false)
                setEditorVisible(isEditorVisibleState, true)
            }
        )
        ServiceRow(
            title = "ログアウト",
            subtitle = "教育サポートシステムからログアウト",
            onClick = onLogout,
            false
        )

        Spacer(modifier = Modifier.height(12.dp))
        MetaRow("最新バックアップ", backupLabel(backupLabelState))
        Spacer(modifier = Modifier.height(8.dp))
        DismissibleHelpCard(
            key = "cloud_backup",
            title = "スマホ・PC間の同期",
            body = "同じWaDailyアカウントでログインすると、タスクの完了状態、録音要約、Moodle動画要約、文字起こし、メモを共有できます。音声ファイル本体は各端末内だけに保存されます。"
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "端末間の自動同期は行いません。ノート詳細の「このノートをPCへ送る」で1件ずつ送信できるほか、下の「今すぐ同期」で全体を同期できます。",
            color = LocalHubTheme.current.muted,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(modifier = Modifier.height(10.dp))
        
        // Disabled while a sync is running; onSyncClick also returns early in that case.
        AppAction(
            text = "今すぐ同期",
            onClick = {
                onSyncClick(
                    scope = scope,
                    isSyncingState = isSyncingState,
                    statusExpandedState = statusExpandedState,
                    accountSessionState = accountSessionState,
                    statusMessageState = statusMessageState,
                    context = context,
                    backupLabelState = backupLabelState
                )
            },
            modifier = Modifier.fillMaxWidth(),
            symbol = UiSymbol.Refresh,
            primary = true,
            enabled = !isSyncing(isSyncingState)
        )
        Spacer(modifier = Modifier.height(10.dp))
        // The phone's own backups: export the latest to Downloads, or restore from a picked file
        // or the latest one (both through the restore confirmation).
        val pickBackup = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) setRestoreTarget(restoreTargetState, RestoreTarget.File(uri))
        }
        // Runs the export in a coroutine; a failure sets the error flag and shows the exception
        // message, while success shows the exported name.
        AppAction(
            text = "バックアップをダウンロードに書き出す",
            onClick = {
                scope.launch {
                    val exported = runCatching { io { AppBackupManager.exportBackupToDownloads(context) } }
                    setStatusExpanded(statusExpandedState, exported.isFailure)
                    setStatusMessage(statusMessageState, exported.fold({ "ダウンロードに書き出しました: $it" }, { it.message.orEmpty() }))
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSyncing(isSyncingState)
        )
        // Opens the system document picker for JSON files; a pick sets a File target, which opens
        // the confirmation in MoreTab.
        AppAction("ファイルから復元", { pickBackup.launch(arrayOf("application/json")) }, Modifier.fillMaxWidth(), enabled = !isSyncing(isSyncingState))
        // Latest restores the newest backup on the phone after confirmation.
        AppAction("端末の最新バックアップから復元", { setRestoreTarget(restoreTargetState, RestoreTarget.Latest) }, Modifier.fillMaxWidth(), enabled = !isSyncing(isSyncingState))
        Spacer(modifier = Modifier.height(10.dp))
        // Cloud restore is offered only with a signed-in account.
        if (accountSession(accountSessionState) != null) {
            AppAction(
                text = "WaDailyアカウントから復元",
                onClick = { setRestoreTarget(restoreTargetState, RestoreTarget.Cloud) },
                modifier = Modifier.fillMaxWidth(),
                symbol = UiSymbol.Cloud,
                enabled = !isSyncing(isSyncingState)
            )
        }
        // The status row shows for any non-blank message, with a busy indicator while syncing and
        // error styling when the error flag is set.
        if (statusMessage(statusMessageState).isNotBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            SettingsProcessStatus(
                message = statusMessage(statusMessageState),
                busy = isSyncing(isSyncingState),
                isError = isStatusExpanded(statusExpandedState)
            )
        }
        }
}

/**
 * Refreshes the label and the profile after the account panel restored a backup, then tells the
 * host.
 */
private fun onBackupLoaded(
    context: Context,
    onRestored: () -> Unit,
    backupLabelState: MutableState<String>,
    userProfileState: MutableState<UserProfile>
) {
    setBackupLabel(backupLabelState, AppBackupManager.latestBackupLabel(context))
    setUserProfile(userProfileState, loadUserProfile(context))
    onRestored()
}

/**
 * Starts "今すぐ同期": it does nothing while a sync runs; without a session it shows a login message as
 * an error and stops; otherwise it sets the syncing flag, shows progress and runs moreTabSync in
 * the scope.
 */
private fun onSyncClick(
    scope: CoroutineScope,
    isSyncingState: MutableState<Boolean>,
    statusExpandedState: MutableState<Boolean>,
    accountSessionState: MutableState<PelbeNixAccountSession?>,
    statusMessageState: MutableState<String>,
    context: Context,
    backupLabelState: MutableState<String>
) {
    if (isSyncing(isSyncingState)) return
    // The error flag is cleared first so a previous failure is not shown for the new attempt.
    setStatusExpanded(statusExpandedState, false)
    if (accountSession(accountSessionState) == null) {
        setStatusExpanded(statusExpandedState, true)
        setStatusMessage(statusMessageState, "WaDailyアカウントへログインしてから同期してください。")
        return
    }
    // The flag is set before the launch, so a second tap finds it set; moreTabSync clears it when
    // done.
    setSyncing(isSyncingState, true)
    setStatusMessage(statusMessageState, "同期しています...")
    scope.launch {
        moreTabSync(
            context = context,
            backupLabelState = backupLabelState,
            statusExpandedState = statusExpandedState,
            statusMessageState = statusMessageState,
            isSyncingState = isSyncingState
        )
    }
}

/**
 * Plain setters over the shared holders, through which the account section writes its state by
 * name.
 */
private fun setAccountSession(
    state: MutableState<PelbeNixAccountSession?>,
    session: PelbeNixAccountSession?
) {
    state.value = session
}

private fun setUserProfile(
    state: MutableState<UserProfile>,
    profile: UserProfile
) {
    state.value = profile
}

private fun setStudentId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setNickname(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setErrorMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBackupLabel(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setStatusMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDraftStudentId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDraftNickname(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRestoreTarget(state: MutableState<RestoreTarget?>, value: RestoreTarget?) {
    state.value = value
}

@Composable
private fun moreTabContent(
    moreManagedMode: Boolean,
    devUnlocked: Boolean,
    userProfile: MutableState<UserProfile>,
    studentIdInput: MutableState<String>,
    displayNameInput: MutableState<String>,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // 管理モードでは学籍番号は読み取り専用。形式が不正な入力はエラー表示にする。
        val studentIdDisplayValue = if (moreManagedMode) userProfile.value.studentId else studentIdInput.value
        OutlinedTextField(
            value = studentIdDisplayValue,
            onValueChange = { next -> if (!moreManagedMode) studentIdInput.value = normalizeStudentIdInput(next) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !moreManagedMode,
            readOnly = moreManagedMode,
            label = { Text("学籍番号") },
            placeholder = { Text("例: S2501000。大文字アルファベット1文字 + 数字7桁") },
            isError = !moreManagedMode && studentIdInput.value.isNotBlank() && !isValidStudentId(studentIdInput.value),
            singleLine = true,
            colors = seasideTextFieldColors(),
        )

        // ニックネームは24文字までに切り詰める。
        OutlinedTextField(
            value = displayNameInput.value,
            onValueChange = { next -> displayNameInput.value = next.take(24) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("ニックネーム（表示用）") },
            singleLine = true,
            colors = seasideTextFieldColors(),
        )

        Text(
            text = when {
                !moreManagedMode && studentIdInput.value.isNotBlank() && !isValidStudentId(studentIdInput.value) -> "学籍番号は大文字アルファベット1文字 + 数字7桁で入力してください。"
                moreManagedMode -> "学籍番号は確認済みの大学メールから設定されます。ここではニックネームを変更できます。"
                else -> "ニックネームを変更できます。学籍番号はログイン後に大学メールから自動設定されます。"
            },
            color = if (!devUnlocked) LocalHubTheme.current.danger else LocalHubTheme.current.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun moreTabSaveAction(
    moreManagedMode: Boolean,
    context: Context,
    devUnlocked: Boolean,
    userProfile: MutableState<UserProfile>,
    studentIdInput: MutableState<String>,
    displayNameInput: MutableState<String>,
    backupConfirmVisible: MutableState<Boolean>,
    restorePassword: MutableState<String>,
    restoreConfirmVisible: MutableState<Boolean>,
    restoreValidationVisible: MutableState<Boolean>,
    status: MutableState<String>,
) {
    val saveProfile = {
        saveUserProfile(
            context,
            if (moreManagedMode) userProfile.value.studentId else normalizeStudentIdInput(studentIdInput.value),
            displayNameInput.value,
        )
        backupConfirmVisible.value = false
        userProfile.value = loadUserProfile(context)
        restorePassword.value = ""
        restoreConfirmVisible.value = false
        restoreValidationVisible.value = false
        status.value = "利用者情報を保存しました。"
    }
    AppAction(text = "保存", onClick = saveProfile, primary = true, enabled = devUnlocked)
}

@Composable
private fun restoreButton(
    target: RestoreTarget,
    scope: CoroutineScope,
    context: Context,
    updater: () -> Unit,
    restoring: MutableState<Boolean>,
    target0: MutableState<RestoreTarget?>,
    hasSeenMessages: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    textToShow: MutableState<String>,
    toEdit: MutableState<Boolean>,
) {
    val restore = remember(target, scope, context, updater) {
        { restoreAction(target, scope, target0, restoring, hasSeenMessages, pending, context, updater, textToShow, toEdit) }
    }
    AppAction("復元する", restore, primary = true, enabled = !isRestoreOpen(restoring))
}

@Composable
fun cancelButton(
    expanded: MutableState<Boolean>,
    visible: MutableState<Boolean>,
) {
    val action = remember { {
        setExpanded(expanded, false)
        setVisible(visible, false)
    } }
    AppAction("キャンセル", action)
}

private fun restoreAction(
    target: RestoreTarget,
    scope: CoroutineScope,
    target0: MutableState<RestoreTarget?>,
    restoring: MutableState<Boolean>,
    hasSeenMessages: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    context: Context,
    updater: () -> Unit,
    textToShow: MutableState<String>,
    toEdit: MutableState<Boolean>,
) {
    setRestoreTarget(target0, null)
    setRestoring(restoring, true)
    setConfirmed(hasSeenMessages, false)
    scope.launch { restoreCoroutine(pending, context, updater, target, textToShow, toEdit, hasSeenMessages, restoring) }
}

private fun getIndex(state: MutableState<Int>): Int {
    return state.value
}

private fun setIndex(state: MutableState<Int>, i: Int) {
    state.value = i
}

// ── State accessors of the More tab's MutableState holders ──

private fun backupLabel(state: MutableState<String>): String = state.value
private fun isUserInfoExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun setUserInfoExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun accountSession(state: MutableState<PelbeNixAccountSession?>): PelbeNixAccountSession? = state.value
private fun isStatusExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun setStatusExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isSyncing(state: MutableState<Boolean>): Boolean = state.value
private fun setSyncing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun statusMessage(state: MutableState<String>): String = state.value
private fun setEditing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setEditorVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isRestoreOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setRestoring(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setConfirmed(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Restores the account's cloud backup over the local data; the value is the server's message.
 */
internal suspend fun restoreFromCloud(context: Context): Result<String> = runCatching {
    io { AppBackupManager.restoreCloudBackupForAccount(context) }
}

/** Restores a backup kept on the phone (the latest, or a picked file); the value names it. */
internal suspend fun restoreFromPhone(context: Context, target: RestoreTarget): Result<String> = runCatching {
    // File restores from its uri; every other target is passed to the latest backup restore, so
    // callers send Cloud to restoreFromCloud instead.
    io { if (target is RestoreTarget.File) AppBackupManager.restoreBackupFromUri(context, target.uri) else AppBackupManager.restoreLatestBackup(context) }
}

private suspend fun restoreCoroutine(
    pending: MutableState<Boolean>,
    context: Context,
    updater: () -> Unit,
    target: RestoreTarget,
    textToShow: MutableState<String>,
    toEdit: MutableState<Boolean>,
    hasSeenMessages: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
) {
    pending.value = true
    val result = when (target) {
        RestoreTarget.Cloud -> restoreFromCloud(context)
        else -> restoreFromPhone(context, target)
    }
    result
        .onSuccess {
            textToShow.value = "復元しました: $it"
            toEdit.value = false
            updater()
        }
        .onFailure {
            textToShow.value = it.message ?: "復元に失敗しました。"
            setConfirmed(hasSeenMessages, true)
        }
    pending.value = false
    setRestoring(restoring, false)
}

/**
 * "今すぐ同期": syncs the shared data with the account, then shows the result. A failure is shown
 * as an error; the syncing flag is cleared either way.
 */
private suspend fun moreTabSync(
    context: Context,
    backupLabelState: MutableState<String>,
    statusExpandedState: MutableState<Boolean>,
    statusMessageState: MutableState<String>,
    isSyncingState: MutableState<Boolean>,
) {
    // Success refreshes the backup label and shows the result; a failure sets the error flag and
    // shows the exception message or a fallback. onSyncClick cleared the error flag before this
    // runs.
    runCatching { io { AppBackupManager.syncSharedData(context) } }
        .onSuccess { result ->
            setBackupLabel(backupLabelState, AppBackupManager.latestBackupLabel(context))
            setStatusMessage(statusMessageState, "同期しました: $result")
        }
        .onFailure {
            setStatusExpanded(statusExpandedState, true)
            setStatusMessage(statusMessageState, it.message ?: "同期に失敗しました。")
        }
    // Cleared after either outcome.
    setSyncing(isSyncingState, false)
}

/**
 * Looks up the account's cloud backup and, when there is one, asks to confirm the restore.
 */
internal fun checkCloudBackup(
    profileReady: Boolean,
    scope: CoroutineScope,
    restoringBackup: MutableState<Boolean>,
    restoreCandidateSavedAt: MutableState<String>,
    restoreStatus: MutableState<String>,
    context: Context,
    showRestoreConfirm: MutableState<Boolean>,
) {
    // Returns at once while a check is running, and without an account it only sets a message.
    if (restoringBackup.value) return
    if (!profileReady) {
        restoreStatus.value = "WaDailyアカウントへログインしてから確認してください。"
        return
    }
    // The busy flag and progress text are set before the launch, and the flag is cleared after the
    // lookup finishes either way.
    restoringBackup.value = true
    restoreStatus.value = "バックアップを確認しています..."
    scope.launch {
        // On success the saved time is kept for the confirmation and the confirmation is shown
        // with the status cleared; on failure only the message is set.
        runCatching { io { checkCloudBackupSavedAt(context) } }
            .onSuccess { savedAt ->
                restoreCandidateSavedAt.value = savedAt
                restoreStatus.value = ""
                showRestoreConfirm.value = true
            }
            .onFailure { restoreStatus.value = it.message ?: "バックアップを確認できませんでした。" }
        restoringBackup.value = false
    }
}

/**
 * Personal builds: the administrator approves or withdraws a student's AI use with the admin key.
 */
@Composable
internal fun PersonalAiCodeAdminCard(
    unlocked: Boolean,
    onToggle: () -> Unit,
) {
    // State is local to this card, so the key and inputs are lost when the card leaves the list.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val adminKey = remember { mutableStateOf("") }
    val target = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val requests = remember { mutableStateOf<List<AiAccessRequest>>(emptyList()) }
    val failed = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    SectionCard(title = "AI承認（管理者）", subtitle = "") {
        SettingsToggleRow("管理者メニュー", "学籍番号ごとのAI利用承認", unlocked, onToggle)
        if (unlocked) {
            OutlinedTextField(
                value = adminKey.value,
                onValueChange = { adminKey.value = it.trim() },
                label = { Text("管理キー") },
                singleLine = true,
                visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = target.value,
                onValueChange = { target.value = normalizeStudentIdInput(it) },
                label = { Text("学籍番号") },
                singleLine = true,
                isError = target.value.isNotBlank() && !isValidStudentId(target.value),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = displayName.value,
                onValueChange = { displayName.value = it.take(24) },
                label = { Text("表示名（任意）") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Both actions need a key, a valid student ID and no request in flight.
            val ready = !loading.value && adminKey.value.isNotBlank() && isValidStudentId(target.value)
            androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Sets loading and clears the error before launching; grantStudentAccess receives
                // the holders and reports through status, requests, failed and loading.
                AppAction(
                    text = "承認する",
                    onClick = {
                        loading.value = true
                        failed.value = false
                        scope.launch {
                            grantStudentAccess(context, adminKey, target.value, displayName, status, requests, failed, loading)
                        }
                    },
                    primary = true,
                    enabled = ready,
                )
                // Same flow for withdrawing approval; the display name is not sent.
                AppAction(
                    text = "承認を解除",
                    onClick = {
                        loading.value = true
                        failed.value = false
                        scope.launch { revokeStudentAccess(context, adminKey, target.value, status, requests, failed, loading) }
                    },
                    enabled = ready,
                )
            }
            // Status is shown with a busy indicator while loading and error styling when the last
            // request failed.
            if (status.value.isNotBlank()) {
                SettingsProcessStatus(message = status.value, busy = loading.value, isError = failed.value)
            }
        }
    }
}
