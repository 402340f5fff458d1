package com.example.wakayamaportal.hub

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import com.example.wakayamaportal.AppBackupManager
import com.example.wakayamaportal.transit.NankaiStationMaster
import com.example.wakayamaportal.transit.TransitStationOption
import com.example.wakayamaportal.transit.resolveNankaiMainLineAlias
import com.example.wakayamaportal.ui.theme.AlertDialog
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop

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
    val scope = rememberCoroutineScope()
    val stationQuery = remember { mutableStateOf("") }
    // Read once when this composable enters composition. The edit fields below are seeded from it
    // and are not re-read after a save.
    val transitSettings = remember { loadTransitSettings(context) }
    // Whether the saved home station is a Nankai station.
    val savedNankaiSelection = remember(transitSettings) {
        transitSettings.enabled &&
            NankaiStationMaster.isNankaiSelection(transitSettings.homeStation, transitSettings.homeStationEndpoint)
    }
    // When transit is disabled, the saved stations are ignored and the fields start empty.
    val homeStationInput = remember {
        mutableStateOf((if (transitSettings.enabled) transitSettings.homeStation else null) ?: "")
    }
    val homeStationEndpoint = remember {
        mutableStateOf((if (transitSettings.enabled) transitSettings.homeStationEndpoint else null) ?: "")
    }
    // A saved station counts as confirmed if it has an endpoint or is a Nankai station.
    // Confirmation suppresses the ambiguity check.
    val homeStationConfirmed = remember {
        mutableStateOf(
            transitSettings.enabled && transitSettings.homeStation.isNotBlank() &&
                (transitSettings.homeStationEndpoint.isNotBlank() || savedNankaiSelection)
        )
    }
    val homeStationDetail = remember {
        mutableStateOf(
            if (transitSettings.enabled) describeTransitStationDetail(
                transitSettings.homeStation, transitSettings.homeStationEndpoint, transitSettings.boardingNankaiStation,
            ) else ""
        )
    }
    val stationOptions = remember { mutableStateOf(emptyList<TransitStationOption>()) }
    val destinationStation = remember {
        // With no saved destination, "和歌山大学前" is used.
        mutableStateOf(transitSettings.destinationStationName.ifBlank { "和歌山大学前" })
    }
    val viaStations = remember {
        mutableStateOf((if (transitSettings.enabled) transitSettings.viaStations else null) ?: "")
    }
    // A saved Nankai home needs no boarding station, so the field starts empty.
    val boardingStation = remember {
        mutableStateOf(
            if (transitSettings.enabled && !savedNankaiSelection) transitSettings.boardingNankaiStation else ""
        )
    }
    val routePreference = remember { mutableStateOf(transitSettings.routePreference) }
    val homeWalkInput = remember { mutableStateOf(transitSettings.homeStationWalkMinutes.toString()) }
    val transferWalkInput = remember { mutableStateOf(transitSettings.transferWalkMinutes.toString()) }
    val campusWalkInput = remember { mutableStateOf(transitSettings.campusWalkMinutes.toString()) }
    val returnWalkInput = remember { mutableStateOf(transitSettings.returnWalkMinutes.toString()) }
    val transitAdvancedOpen = remember { mutableStateOf(false) }
    // Editing starts open only when no transit settings are saved yet.
    val transitEditing = remember { mutableStateOf(!transitSettings.enabled) }
    // The transit section starts expanded only while nothing is saved.
    val transitSectionExpanded = remember { mutableStateOf(!transitSettings.enabled) }
    // The Moodle calendar section starts in edit mode and expanded only while no calendar URL is
    // configured.
    val moodleCalendarEditing = remember { mutableStateOf(!uiState.syncState.moodleCalendarUrlConfigured) }
    val moodleSectionExpanded = remember { mutableStateOf(!uiState.syncState.moodleCalendarUrlConfigured) }
    val bannerDismissed = remember { mutableStateOf(false) }
    val bannerVisible = remember { mutableStateOf(true) }
    val pinEditing = remember { mutableStateOf(false) }
    val accountPanelOpen = remember { mutableStateOf(true) }
    val accountLoading = remember { mutableStateOf(false) }
    // Out-of-range numbers are clamped, not rejected: "120" becomes 90. Text that is not an
    // integer, including an empty field, gives null, which blocks saving.
    val homeWalkMinutes = homeWalkInput.value.toIntOrNull()?.coerceIn(0, 90)
    val transferWalkMinutes = transferWalkInput.value.toIntOrNull()?.coerceIn(0, 90)
    // Campus and return walks are clamped to at least one minute. Home and transfer walks may be
    // zero.
    val campusWalkMinutes = campusWalkInput.value.toIntOrNull()?.coerceIn(1, 90)
    val returnWalkMinutes = returnWalkInput.value.toIntOrNull()?.coerceIn(1, 90)
    // A trailing 駅 is dropped only when something would remain, so "和歌山駅" becomes "和歌山" but a lone
    // "駅" is kept.
    val normalizedHomeStation = homeStationInput.value.trim().let {
        if (it.length > 1) it.removeSuffix("駅") else it
    }
    // Option names get the same suffix stripping, so "和歌山駅" and "和歌山" match each other.
    val matchingOptions = stationOptions.value.filter { it.name.trim().removeSuffix("駅") == normalizedHomeStation }
    // The name is ambiguous only when matches span more than one endpoint prefix (the part before
    // ':') and the user has not yet confirmed a station.
    val ambiguousEndpoint = !homeStationConfirmed.value && normalizedHomeStation.isNotBlank() &&
        matchingOptions.map { it.endpoint.substringBefore(":") }.distinct().size > 1
    // The endpoint is taken in this order: one the user picked, the single matching option, a
    // Nankai main-line station, then a Nankai branch station. If none applies it is empty.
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
    val nankaiHome = normalizedHomeStation.isNotBlank() &&
        NankaiStationMaster.isNankaiSelection(normalizedHomeStation, resolvedEndpoint)
    val destinationIsWakayama =
        destinationStation.value.trim().removeSuffix("駅") in setOf("JR和歌山", "和歌山")
    // A boarding station is asked for only when the home station is not on Nankai and the
    // destination is not Wakayama station.
    val needsBoardingStation = normalizedHomeStation.isNotBlank() && !nankaiHome && !destinationIsWakayama
    // A blank boarding station does not block saving. Only a non-blank one that
    // resolveNankaiMainLineAlias cannot map does.
    val boardingUnresolved = needsBoardingStation && boardingStation.value.isNotBlank() &&
        resolveNankaiMainLineAlias(boardingStation.value) == null
    // Saving needs a home station, an unambiguous endpoint, all four walk times parsed, and no
    // unresolved boarding station.
    val canSaveTransit =
        normalizedHomeStation.isNotBlank() &&
            !ambiguousEndpoint &&
            homeWalkMinutes != null &&
            transferWalkMinutes != null &&
            campusWalkMinutes != null &&
            returnWalkMinutes != null &&
            !boardingUnresolved

    // Loaded once here. It is refreshed explicitly after a profile save or a restore.
    val userProfile = remember { mutableStateOf(loadUserProfile(context)) }
    val accountSession = remember { mutableStateOf(loadStoredAccountSession(context)) }
    val profileDialogOpen = remember { mutableStateOf(false) }
    val profileEditing = remember { mutableStateOf(false) }
    val studentIdInput = remember { mutableStateOf(userProfile.value.studentId) }
    val nicknameInput = remember { mutableStateOf(userProfile.value.nickname) }
    val backupPin = remember { mutableStateOf("") }
    // An empty PIN counts as valid. Only a non-empty PIN is checked.
    val backupPinValid = backupPin.value.isBlank() || isValidBackupPin(backupPin.value)
    val studentIdUnchanged = normalizeStudentIdInput(studentIdInput.value) == userProfile.value.studentId

    // Linked needs both a stored session and a valid stored student ID. A session alone is not
    // enough.
    val accountLinked =
        accountSession.value != null && isValidStudentId(userProfile.value.studentId)
    // When linked, the ID field is not shown, so its contents never make the profile invalid.
    val studentIdValid = accountLinked || studentIdInput.value.isBlank() || isValidStudentId(studentIdInput.value)
    // An unlinked profile needs a student ID or a nickname. Both blank cannot be saved.
    val profileSavable = studentIdValid &&
        (accountLinked || studentIdInput.value.isNotBlank() || nicknameInput.value.isNotBlank())

    val latestBackupLabel = remember { mutableStateOf(AppBackupManager.latestBackupLabel(context)) }
    val restoreMessage = remember { mutableStateOf("") }
    val backupBusy = remember { mutableStateOf(false) }
    val restoreBusy = remember { mutableStateOf(false) }
    val cloudBackupStatus = remember { mutableStateOf("") }
    val cloudRestoreStatus = remember { mutableStateOf("") }
    val restoreTarget = remember { mutableStateOf<RestoreTarget?>(null) }

    if (profileDialogOpen.value) {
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
                            // Only an unlinked profile may change its student ID. The input is
                            // normalized before it is stored.
                            updateUserProfile(
                                userProfile.value.copy(
                                    nickname = nicknameInput.value.trim(),
                                    studentId = normalizeStudentIdInput(studentIdInput.value),
                                )
                            )
                        } else {
                            // When linked, the stored student ID is kept and only the nickname
                            // changes.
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
                    // A linked account shows the student ID as plain text, so it cannot be edited
                    // here.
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

    // Captured into a local so the dialog text and the launched restore still see the chosen
    // target after the confirm click clears restoreTarget.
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
                            // While restoreBusy is true the confirm button is disabled, so a
                            // second tap cannot start an overlapping restore.
                            restoreBusy.value = true
                            restoreMessage.value = ""
                            val result = when (pendingRestore) {
                                RestoreTarget.Cloud -> restoreFromCloud(context)
                            }
                            result
                                .onSuccess {
                                    // A successful restore overwrote stored data, so the backup
                                    // label and profile are read again instead of keeping the
                                    // values held in state.
                                    latestBackupLabel.value = AppBackupManager.latestBackupLabel(context)
                                    userProfile.value = loadUserProfile(context)
                                    onBackupRestored()
                                }
                                .onFailure {
                                    // A failure whose exception has no message leaves
                                    // restoreMessage empty.
                                    restoreMessage.value = it.message.orEmpty()
                                }
                            // Reached after both outcomes, so the busy flag is always released
                            // once the result is handled.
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
                    },
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    color = LocalHubTheme.current.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        )
    }

    // Saved across recreation. Back is intercepted only while backStep is not 0, and it returns to
    // step 0 instead of leaving the screen.
    val backStep = rememberSaveable { mutableStateOf(0) }
    BackHandler(enabled = backStep.value != 0) { backStep.value = 0 }
    // A new list state per step resets the scroll position.
    val listState = remember(backStep.value) { LazyListState() }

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
        // The mutable state holders themselves are passed, so the list items can change this
        // screen's state.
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
        )
    }
}
