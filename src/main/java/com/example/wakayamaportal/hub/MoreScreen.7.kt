package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.wakayamaportal.transit.resolveNankaiMainLineAlias

// This file holds one part of the More tab's sync and save controls. The other parts of the
// file declare the helpers below, which this part calls and does not declare:
// private fun moreTabLambda3(state: MutableState<String>): String
// private fun moreTabLambda4(state: MutableState<String>, s: String)
// private fun moreTabLambda9(state: MutableState<String>, s: String)
// private fun moreTabLambda12(state: MutableState<String>, s: String)
// private fun moreTabLambda15(state: MutableState<Boolean>, z: Boolean)
// private fun moreTabLambda18(state: MutableState<String>, s: String)
// private fun moreTabLambda23(state: MutableState<String>): String
// private fun moreTabLambda26(state: MutableState<String>): String
// private fun moreTabLambda29(state: MutableState<String>): String
// private fun moreTabLambda30(state: MutableState<String>, s: String)
// private fun moreTabLambda32(state: MutableState<String>): String
// private fun moreTabLambda47(state: MutableState<Boolean>): Boolean
// private fun moreTabLambda48(state: MutableState<Boolean>, z: Boolean)
// private fun moreTabLambda51(state: MutableState<Boolean>, z: Boolean)
// private fun moreTabLambda54(state: MutableState<Boolean>, z: Boolean)
// private fun moreTabLambda56(state: MutableState<Boolean>): Boolean
// private fun moreTabLambda57(state: MutableState<Boolean>, z: Boolean)
// private fun moreTabLambda59(state: MutableState<Boolean>): Boolean
// private fun moreTabLambda60(state: MutableState<Boolean>, z: Boolean)
// private fun moreTabLambda63(state: MutableState<Boolean>, z: Boolean)
// private fun moreTabLambda68(state: MutableState<Boolean>): Boolean
// private fun moreTabLambda69(state: MutableState<Boolean>, z: Boolean)

private fun moreTabCalendarToggle(
    state: HubUiState,
    calendarExpanded: MutableState<Boolean>,
    urlEditorShown: MutableState<Boolean>
) {
    // The calendar flag is flipped first so that the next statement reads the new value. The URL
    // editor opens only when the calendar has just expanded and no calendar URL is configured yet.
    moreTabLambda69(calendarExpanded, !moreTabLambda68(calendarExpanded))
    moreTabLambda60(
        urlEditorShown,
        moreTabLambda68(calendarExpanded) && !state.syncState.moodleCalendarUrlConfigured
    )
}

@Composable
private fun FlowRowScope.moreTabSyncButtons(
    onSync: () -> Unit,
    urlEditorShown: MutableState<Boolean>,
    calendarExpanded: MutableState<Boolean>
) {
    // Sync is shown as active only while neither the URL editor nor the calendar panel is open.
    AppAction(
        text = "同期する",
        onClick = onSync,
        symbol = UiSymbol.Refresh,
        primary = !(moreTabLambda59(urlEditorShown) || moreTabLambda56(calendarExpanded))
    )
    val label = if (moreTabLambda59(urlEditorShown)) "URL設定を閉じる" else "URL設定"
    // With no keys, this lambda keeps the urlEditorShown and calendarExpanded instances from the
    // first composition, even if later calls pass different ones.
    val toggleEditor = remember {
        {
            moreTabLambda60(urlEditorShown, !moreTabLambda59(urlEditorShown))
            // This reads urlEditorShown after the flip on the line above, so calendarExpanded
            // always ends up equal to the editor's new visibility.
            moreTabLambda57(calendarExpanded, moreTabLambda59(urlEditorShown))
        }
    }
    AppAction(
        text = label,
        onClick = toggleEditor,
        symbol = UiSymbol.Settings
    )
}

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
    // Cancel is offered only once a URL exists, since there is nothing to fall back to before
    // that.
    if (hubState.syncState.moodleCalendarUrlConfigured) {
        val onCancel = remember {
            {
                moreTabLambda57(calendarExpanded, false)
                moreTabLambda60(urlEditorShown, false)
            }
        }
        AppAction(text = "キャンセル", onClick = onCancel)
    }
    val canSave = moreTabLambda3(urlText).trim().startsWith("https://")
    // Only onSave is a key. A new urlText, calendarExpanded or urlEditorShown instance on a later
    // composition is not picked up.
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

private fun moreTabSaveAction(
    onSave: (String) -> Unit,
    address: MutableState<String>,
    calendarExpanded: MutableState<Boolean>,
    urlEditorShown: MutableState<Boolean>
) {
    onSave(moreTabLambda3(address))
    moreTabLambda4(address, "")
    moreTabLambda57(calendarExpanded, false)
    moreTabLambda60(urlEditorShown, false)
}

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
    // This resets the flags the opposite way from a save: editing returns to true, the saved label
    // goes back to "保存", and both panels close.
    val onHideClick = remember(onHide) {
        {
            onHide()
            moreTabLambda51(editing, true)
            moreTabLambda48(saved, false)
            moreTabLambda54(linkVisible, false)
            moreTabLambda63(detailVisible, false)
        }
    }
    AppAction(text = "非表示にする", onClick = onHideClick)
    val label = if (moreTabLambda47(saved)) "保存済み" else "保存"
    // Only the by-value arguments are keys. The MutableState holders are captured from the
    // composition that built the lambda.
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
    val aliasName = if (useAlias) {
        // If the resolver returns null, the alias becomes "" rather than null.
        resolveNankaiMainLineAlias(moreTabLambda29(alias)).orEmpty()
    } else {
        empty
    }
    moreTabLambda9(stationNameState, stationName)
    moreTabLambda12(stationIdState, stationId)
    // With a blank stationId, the detail text and its visibility stay as they were before.
    if (stationId.isNotBlank()) {
        moreTabLambda18(
            detailText,
            describeTransitStationDetail(stationName, stationId, aliasName)
        )
        moreTabLambda15(detailShown, true)
    }
    // The field is overwritten with the resolved alias, so an unresolved entry, or any entry when
    // useAlias is false, is cleared to "".
    moreTabLambda30(alias, aliasName)
    // A memo is sent only in alias mode, and it is trimmed.
    val extra = if (useAlias) {
        moreTabLambda26(memoText).trim()
    } else {
        empty
    }
    val lineName = moreTabLambda23(lineText)
    val platform = moreTabLambda32(platformText)
    // Null limits fall back to defaults. For example, walkLimit = null sends walkingMinutes = 8.
    val nearby = nearbyLimit ?: 10
    val walk = walkLimit ?: 8
    val transfer = transferLimit ?: 20
    val search = searchLimit ?: 25
    onSave(
        TransitSettingsSaveRequest(
            name = stationName,
            code = stationId,
            memo = extra,
            alias = aliasName,
            lineName = lineName,
            platformGroup = platform,
            nearbyIntervalMinutes = nearby,
            walkingMinutes = walk,
            transferMinutes = transfer,
            searchWalkingMinutes = search
        )
    )
    // These flags change only after onSave has returned.
    moreTabLambda48(saved, true)
    moreTabLambda51(editing, false)
    moreTabLambda54(linkVisible, false)
    moreTabLambda63(detailVisible, false)
}
