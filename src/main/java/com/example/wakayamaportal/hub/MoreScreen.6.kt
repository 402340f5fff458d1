package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.transit.TransitStationOption

/**
 * Renders the schedule, Moodle and transit settings rows. Every MutableState is owned by the
 * caller, so edits here persist across recompositions and are visible to the caller.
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
    onSaveTransit: (TransitCommuteSettings) -> Unit,
    homeToStationMinutes: Int?,
    transferMarginMinutes: Int?,
    stationToCampusMinutes: Int?,
    campusToStationMinutes: Int?
) {
    // These delegates read and write straight through to the caller's state holders.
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

    ServiceRow("スケジュール同期", scheduleSavedStatus(state.weekSchedule), onScheduleSync)
    Spacer(Modifier.height(8.dp))
    // Shows the last sync time only when a calendar URL is configured.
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
            // Collapsing also ends URL editing, so reopening a configured section shows the sync
            // buttons instead of the form.
            moodleExpanded = !moodleExpanded
            if (!moodleExpanded) moodleUrlEditing = false
        }
    )
    if (moodleExpanded) {
        Spacer(Modifier.height(10.dp))
        if (state.syncState.moodleCalendarUrlConfigured) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Button(onClick = onMoodleSync) { Text("今すぐ同期") }
                OutlinedButton(onClick = { moodleUrlEditing = true }) { Text("URLを変更") }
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
            FlowRow(
                modifier = Modifier.fillMaxWidth().testTag("moodle-url-actions"),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                TextButton(onClick = onOpenMoodleUrlPage) { Text("URL取得画面を開く") }
                // Cancel is offered only once a URL is configured, since otherwise the form cannot
                // be hidden anyway.
                if (state.syncState.moodleCalendarUrlConfigured) {
                    OutlinedButton(
                        onClick = {
                            moodleUrlSaving = false
                            moodleUrlEditing = false
                        }
                    ) { Text("キャンセル") }
                }
                // The saving flag keeps the form visible even if editing is cleared. Here it is
                // reset only by Cancel. The input is trimmed before it is handed to
                // onSaveMoodleUrl.
                Button(
                    onClick = {
                        moodleUrlSaving = true
                        onSaveMoodleUrl(moodleUrlInput.trim())
                    }
                ) { Text("保存") }
            }
        }
    }
    Spacer(Modifier.height(16.dp))
    HorizontalDivider(color = LocalHubTheme.current.border)
    Spacer(Modifier.height(4.dp))
    val transitSummary = formatTransitSummary(
        homeStation,
        homeStationEndpoint,
        nankaiInterchange,
        routeNote,
        destination,
        transitSaved
    )
    SettingsToggleRow(
        "通学・帰宅提案",
        transitSummary,
        commuteEnabled || returnEnabled,
        {
            // Tapping toggles both directions together. If either is on, both turn off; only when
            // both are off do both turn on. For example, commute on and return off becomes both
            // off.
            val enable = !commuteEnabled && !returnEnabled
            commuteEnabled = enable
            returnEnabled = enable
            // A freshly enabled section counts as unsaved until Save is pressed again, so the
            // summary does not report a stale saved state.
            if (enable && transitSaved) {
                transitSaved = false
            }
        }
    )
    if (commuteEnabled || returnEnabled) {
        Spacer(Modifier.height(10.dp))
        SettingsSectionIntro(
            "通学・帰宅ルートを設定",
            "最寄り駅を選んで保存すると、南海全線・JR・近鉄・地下鉄・和歌山バスを組み合わせて、その日の授業に合う経路を自動で探します。"
        )
        Spacer(Modifier.height(12.dp))
        // Typing invalidates any earlier suggestion pick. The endpoint, detail and selected flag
        // are cleared, and the query is capped at 40 characters.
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
                        // Order matters: blank input wins, then ambiguity, and only then a
                        // confirmed selection.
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
        // Picking a suggestion replaces the query with the station's name and marks it selected.
        // This also changes the query that is passed back into this list.
        RemoteTransitStationSuggestionList(
            stationQuery,
            stationSelected,
            "駅の候補（南海・JR・近鉄・地下鉄など）",
            { stationSuggestions = it },
            { selected ->
                stationQuery = selected.name
                stationEndpoint = selected.endpoint
                stationDetail = selected.detail
                stationSelected = true
                transitPreviewShown = false
                transitSaved = false
            }
        )
        Spacer(Modifier.height(14.dp))
        // Each edit below clears the preview and saved flags, so both only ever describe the
        // values exactly as last saved.
        TransitDestinationSelector(destination) {
            destination = it
            transitPreviewShown = false
            transitSaved = false
        }
        if (needsNankaiInterchange) {
            Spacer(Modifier.height(14.dp))
            TransitNankaiInterchangePicker(nankaiInterchange) {
                nankaiInterchange = it
                transitPreviewShown = false
                transitSaved = false
            }
            Spacer(Modifier.height(10.dp))
            // The note is capped at 120 characters. Like the interchange, it is only sent when an
            // interchange is needed.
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
            TransitMinutesField("自宅→駅", homeToStationInput, "10") {
                // Only digits are kept, up to two, so each field holds 0–99 minutes. For example,
                // "1a5" becomes "15" and "123" becomes "12".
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
        // The hint checks causes in the same priority as the station field. Any other reason save
        // is blocked is reported as missing walking times.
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
            // Only the station fields are cleared locally. Destination, interchange, note,
            // preference and minutes are not touched here.
            OutlinedButton(
                onClick = {
                    onResetTransit()
                    stationQuery = ""
                    stationEndpoint = ""
                    stationDetail = ""
                    stationSelected = false
                    transitPreviewShown = false
                    transitSaved = false
                }
            ) { Text("リセット") }
            // Disabled unless canSaveTransit. When no interchange is needed, the interchange and
            // note are sent as empty strings, so values left over from an earlier destination are
            // not saved.
            Button(
                enabled = canSaveTransit,
                onClick = {
                    onSaveTransit(
                        TransitCommuteSettings(
                            commuteEnabled = commuteEnabled,
                            returnEnabled = returnEnabled,
                            homeStationName = homeStation,
                            homeStationEndpoint = homeStationEndpoint,
                            homeStationDetail = stationDetail,
                            destination = destination,
                            nankaiInterchange = if (needsNankaiInterchange) nankaiInterchange else "",
                            routeNote = if (needsNankaiInterchange) routeNote else "",
                            routePreference = routePreference,
                            homeToStationMinutes = homeToStationMinutes,
                            transferMarginMinutes = transferMarginMinutes,
                            stationToCampusMinutes = stationToCampusMinutes,
                            campusToStationMinutes = campusToStationMinutes
                        )
                    )
                    transitSaved = true
                    transitPreviewShown = true
                }
            ) { Text("保存") }
        }
    }
}
