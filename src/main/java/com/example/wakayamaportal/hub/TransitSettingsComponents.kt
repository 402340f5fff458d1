/*
 * Builds the Compose widgets and text helpers for the commute settings screen: a station
 * suggestion list that merges Nankai master data with remote search results, a Nankai main-line
 * interchange picker with its own suggestions, destination and preference selectors, a minutes
 * field, and a panel that drafts a timetable with AI. Every composable takes its current value as
 * a parameter and reports changes through callbacks, so the caller owns all saved settings. The
 * only local state is per-widget search state, busy flags and draft state.
 * describeTransitStationDetail and formatTransitSummary turn stored station and endpoint strings
 * into display labels.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.example.wakayamaportal.transit.AndroidTransitApiService
import com.example.wakayamaportal.transit.NankaiStationMaster
import com.example.wakayamaportal.transit.TransitStationOption
import com.example.wakayamaportal.transit.resolveNankaiMainLineAlias
import com.example.wakayamaportal.ui.theme.pelbeNixShape

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Order matters: TransitDestinationSelector maps a stored value to a segment index here, and index
 * 0 is the fallback for any value it does not recognise.
 */
internal val TransitDestinationOptions = listOf("和歌山大学前", "JR和歌山", "和歌山市")
/**
 * Pairs of stored value to button label; the empty value means the interchange is chosen
 * automatically, and the picker highlights that button only when the stored text is blank.
 */
internal val TransitQuickInterchanges = listOf(
    "" to "自動",
    "なんば" to "なんば",
    "新今宮" to "新今宮",
    "天下茶屋" to "天下茶屋",
    "羽衣" to "羽衣",
)
/**
 * Pairs of stored value to button label; TransitPreferenceSelector maps any stored free text back
 * to one of these values by keyword, and the empty value shows as "おまかせ".
 */
internal val TransitPreferenceOptions = listOf(
    "" to "おまかせ",
    "最速" to "最速",
    "乗換を少なく" to "乗換少なめ",
    "徒歩を少なく" to "徒歩少なめ",
    "運賃を安く" to "運賃安め",
)

/**
 * Resolution runs in a fixed order: a blank name gives an empty label, then the master lookup by
 * endpoint, then the operator id before the first ":". Specific ids come before the broad
 * "kintetsu-" and "jrwest-" prefixes because when takes the first match. For example
 * "jrwest-hanwa:x" gives JR阪和線, but "jrwest-other:x" gives JR西日本.
 */
internal fun describeTransitStationDetail(stationName: String, endpoint: String, boardingNankaiStation: String = ""): String {
    if (stationName.isBlank()) return ""
    NankaiStationMaster.lineNameForEndpoint(endpoint, stationName)?.let { return it }
    // substringBefore returns the whole endpoint when it has no ":", so an endpoint such as "abc"
    // is treated as operator id "abc".
    val operatorId = endpoint.substringBefore(":")
    when {
        operatorId == "kintetsu-nara-line" -> return "近鉄 難波線・奈良線"
        operatorId == "kintetsu-osaka-line" -> return "近鉄大阪線"
        operatorId.startsWith("kintetsu-") -> return "近畿日本鉄道"
        operatorId == "jrwest-osaka-loop" -> return "JR大阪環状線"
        operatorId == "jrwest-hanwa" || operatorId == "jrwest-hanwa-hagoromo" -> return "JR阪和線"
        operatorId == "jrwest-wakayama" -> return "JR和歌山線"
        operatorId == "jrwest-kisei" -> return "JRきのくに線"
        operatorId == "jrwest-yamatoji" -> return "JR大和路線"
        operatorId == "jrwest-tokaido" -> return "JR京都線・神戸線"
        operatorId.startsWith("jrwest-") -> return "JR西日本"
        operatorId.startsWith("osakametro-") -> return "大阪メトロ"
        operatorId == "scrape-hankyu" -> return "阪急電鉄"
        operatorId == "scrape-keihan" -> return "京阪電気鉄道"
        operatorId == "wakaden-rail" -> return "和歌山電鐵"
    }
    // An unrecognised non-blank operator id is shown raw rather than dropped.
    if (operatorId.isNotBlank()) return operatorId
    // Reached only when the operator id is blank, which happens when the endpoint is empty or
    // starts with ":". A Nankai station then gets its branch line name, or 南海本線 when findBranch
    // has none.
    if (NankaiStationMaster.isNankaiSelection(stationName, endpoint, boardingNankaiStation)) {
        NankaiStationMaster.findBranch(stationName)?.lineName?.let { return it }
        return "南海本線"
    }
    return ""
}

/**
 * Produces the one-line commute summary. The disabled flag wins over everything, and a home
 * station that is blank after trimming and dropping "駅" shows as unset. For example, home "岸和田駅"
 * with a blank destination gives origin "岸和田" and destination "和歌山大学前".
 */
internal fun formatTransitSummary(
    homeStation: String,
    homeStationEndpoint: String,
    boardingNankaiStation: String,
    viaStations: String,
    destinationStationName: String,
    disabled: Boolean,
): String = when {
    disabled -> "非表示"
    homeStation.trim().removeSuffix("駅").isBlank() -> "未設定"
    else -> {
        val origin = homeStation.trim().removeSuffix("駅")
        val destination = destinationStationName.trim().removeSuffix("駅").ifBlank { "和歌山大学前" }
        // "和歌山" is treated the same as "JR和歌山", matching the mapping in
        // TransitDestinationSelector.
        val directJr = destination == "JR和歌山" || destination == "和歌山"
        val isNankaiOrigin = NankaiStationMaster.isNankaiSelection(origin, homeStationEndpoint)
        // An explicit transfer station is considered only for a non-Nankai origin going to a
        // non-JR destination. The lookup returns null for names that are not main-line stations,
        // and the summary then falls through to the later cases.
        val explicitNankaiTransfer = if (!isNankaiOrigin && !directJr) resolveNankaiMainLineAlias(boardingNankaiStation) else null
        // Precedence is: JR direct bus, explicit Nankai transfer, Nankai origin (no transfer
        // shown), free-text via stations, then automatic transfer.
        when {
            directJr -> "$origin → JR和歌山（直通バス）"
            explicitNankaiTransfer != null ->
                "$origin → ${explicitNankaiTransfer}乗換 → $destination"
            isNankaiOrigin -> "$origin → $destination"
            viaStations.isNotBlank() -> "$origin → ${viaStations.trim()}経由 → $destination"
            else -> "$origin → $destination（乗換自動）"
        }
    }
}

/**
 * Shows station candidates for a typed query. Local candidates come at once from the Nankai
 * master, or from the generic suggester mapped back to master entries. Remote candidates come from
 * a debounced API search, and both are merged into one list. The merged list goes to
 * onSuggestionsChanged, and an empty list is sent once the choice is confirmed.
 */
@Composable
internal fun RemoteTransitStationSuggestionList(
    query: String,
    confirmed: Boolean,
    title: String,
    onSuggestionsChanged: (List<TransitStationOption>) -> Unit = {},
    onSelect: (TransitStationOption) -> Unit,
) {
    val theme = LocalHubTheme.current
    val trimmed = query.trim()
    // The master lookup uses the query without its "駅" suffix. The fallback searches the raw
    // query, then keeps only names that the master also knows, taking each one's first master hit.
    val localSuggestions = remember(trimmed) {
        if (trimmed.isBlank()) emptyList() else {
            val normalized = trimmed.removeSuffix("駅")
            val fromMaster = NankaiStationMaster.stationSuggestions(normalized)
            if (fromMaster.isNotEmpty()) fromMaster
            else transitStationSuggestions(trimmed, true)
                .mapNotNull { NankaiStationMaster.stationSuggestions(it.name).firstOrNull() }
        }
    }
    // These three states are keyed on trimmed, so each new query starts clean.
    var remoteSuggestions by remember(trimmed) { mutableStateOf<List<TransitStationOption>>(emptyList()) }
    // searching starts true for a non-blank query, so the "no match" message does not flash before
    // the first remote search finishes.
    var searching by remember(trimmed) { mutableStateOf(trimmed.isNotBlank()) }
    var searchFailed by remember(trimmed) { mutableStateOf(false) }
    // A single service instance is kept across recompositions.
    val api = remember { AndroidTransitApiService() }

    // Changing the query or confirmed cancels the running coroutine, including its delay, so fast
    // typing only sends a request after a 300 ms pause.
    LaunchedEffect(trimmed, confirmed) {
        remoteSuggestions = emptyList()
        searchFailed = false
        // Once confirmed, nothing is searched and the caller's suggestion list is cleared.
        if (confirmed || trimmed.isBlank()) {
            searching = false
            onSuggestionsChanged(emptyList())
            return@LaunchedEffect
        }
        searching = true
        // Debounce typing before querying the remote service
        delay(300)
        val result = withContext(Dispatchers.IO) {
            fetchStationSuggestions(api, trimmed)
        }
        // Ignore results for a query that is no longer current
        if (query.trim() != trimmed || confirmed) return@LaunchedEffect
        // A failure clears the remote list and sets searchFailed, which selects the connection
        // error message below.
        result
            .onSuccess {
                remoteSuggestions = it
                searchFailed = false
            }
            .onFailure {
                remoteSuggestions = emptyList()
                searchFailed = true
            }
        searching = false
    }

    // Remote results are passed ahead of local ones, with 8 passed as the last argument. The
    // display below then shows at most 6 rows.
    val merged = remember(localSuggestions, remoteSuggestions, trimmed) {
        if (trimmed.isBlank()) emptyList()
        else AndroidTransitApiService.mergeStationSuggestions(
            remoteSuggestions,
            localSuggestions,
            trimmed,
            8,
        )
    }
    // Kept separate from the search effect so the caller also hears about changes that come only
    // from local suggestions.
    LaunchedEffect(merged, confirmed) {
        onSuggestionsChanged(if (confirmed) emptyList() else merged)
    }

    if (confirmed || trimmed.isBlank()) return
    // An empty list after searching has ended shows one of two messages, chosen by whether the
    // remote search failed.
    if (merged.isEmpty() && !searching) {
        Spacer(Modifier.height(6.dp))
        Text(
            if (searchFailed) "駅候補を取得できませんでした。通信状態を確認するか、駅名を入力して保存してください。"
            else "一致する駅の候補が見つかりませんでした。駅名を確認してください。",
            color = theme.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    Spacer(Modifier.height(8.dp))
    Column {
        Text(
            if (searching && merged.isEmpty()) "駅候補を検索中…" else title,
            color = theme.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        merged.take(6).forEachIndexed { index, option ->
            if (index > 0) HorizontalDivider(color = theme.border)
            // A minimum height of 48dp keeps each row a full-size touch target.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button) { onSelect(option) }
                    .heightIn(min = 48.dp)
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(option.name, color = theme.primary, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
                    if (option.detail.isNotBlank()) {
                        Text(option.detail, color = theme.muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
                AppIcon(UiSymbol.ChevronRight, modifier = Modifier.size(18.dp), tint = theme.muted)
            }
        }
    }
}

/**
 * Suggests Nankai main-line stations for the interchange field. It hides itself when the query,
 * after normalization, already equals the station that the query resolves to. Otherwise it
 * collects stations whose normalized name or alias contains the normalized query, plus generic
 * suggestions resolved to main-line names. The combined list is de-duplicated and capped at 5.
 */
@Composable
internal fun TransitMainLineInterchangeSuggestions(
    query: String,
    onSelect: (String) -> Unit,
) {
    val theme = LocalHubTheme.current
    val trimmed = query.trim()
    if (trimmed.isBlank()) return
    val mainLineMatch = remember(trimmed) { resolveNankaiMainLineAlias(trimmed) }
    val normalized = remember(trimmed) { normalizeTransitStationQuery(trimmed) }
    // normalized is derived from trimmed, so keying on trimmed and mainLineMatch covers every
    // input.
    val suggestions = remember(trimmed, mainLineMatch) {
        if (mainLineMatch != null && normalizeTransitStationQuery(mainLineMatch) == normalized) {
            emptyList()
        } else {
            val masterHits = NankaiStationMaster.mainLine
                .filter { station ->
                    normalizeTransitStationQuery(station.name).contains(normalized) ||
                        station.aliases.any { normalizeTransitStationQuery(it).contains(normalized) }
                }
                .map { it.name }
            // Suggestions that do not resolve to a main-line station are dropped by mapNotNull.
            val aliasHits = transitStationSuggestions(trimmed, true)
                .mapNotNull { resolveNankaiMainLineAlias(it.name) }
            (masterHits + aliasHits).distinct().take(5)
        }
    }
    if (suggestions.isEmpty()) return
    Spacer(Modifier.height(6.dp))
    Column {
        Text("南海本線の駅候補", color = theme.muted, style = MaterialTheme.typography.bodySmall)
        suggestions.forEachIndexed { index, station ->
            if (index > 0) HorizontalDivider(color = theme.border)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button) { onSelect(station) }
                    .heightIn(min = 48.dp)
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(station, color = theme.primary, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
                    Text("南海本線", color = theme.muted, style = MaterialTheme.typography.bodySmall)
                }
                AppIcon(UiSymbol.ChevronRight, modifier = Modifier.size(18.dp), tint = theme.muted)
            }
        }
    }
}

/**
 * Maps the stored destination to a segment index after trimming it and removing "駅". "和歌山" selects
 * JR和歌山 and "南海和歌山市" selects 和歌山市; for example "南海和歌山市駅" gives index 2. An unknown value falls
 * back to index 0. Picking a segment stores the option text exactly.
 */
@Composable
internal fun TransitDestinationSelector(
    selectedDestination: String,
    onSelectDestination: (String) -> Unit,
) {
    val theme = LocalHubTheme.current
    val selectedIndex = TransitDestinationOptions.indexOfFirst {
        val normalized = selectedDestination.trim().removeSuffix("駅")
        it == normalized || (it == "JR和歌山" && normalized == "和歌山") || (it == "和歌山市" && normalized == "南海和歌山市")
    }.let { if (it < 0) 0 else it }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("大学へ向かう駅", color = theme.primary, style = MaterialTheme.typography.titleMedium)
        AppSegmentedControl(
            labels = TransitDestinationOptions,
            selectedIndex = selectedIndex,
            onSelected = { onSelectDestination(TransitDestinationOptions[it]) },
            modifier = Modifier.fillMaxWidth(),
        )
        // The helper text follows the resolved option, not the raw stored string.
        Text(
            when (TransitDestinationOptions[selectedIndex]) {
                "JR和歌山" -> "JR和歌山駅から大学への直通バスで登校・帰宅ルートを検索します。"
                "和歌山市" -> "南海和歌山市駅から大学へのバスで登校・帰宅ルートを検索します。"
                else -> "和歌山大学前駅から大学までのバスと徒歩を自動で比べます。"
            },
            color = theme.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Combines quick buttons, a free-text field and main-line suggestions for the optional Nankai
 * transfer station. customEntry is true for non-blank text that does not resolve to a main-line
 * station; it shows the field in its error state and asks the user to pick a station.
 */
@Composable
internal fun TransitNankaiInterchangePicker(
    boardingNankaiStation: String,
    onBoardingNankaiChanged: (String) -> Unit,
) {
    val theme = LocalHubTheme.current
    val selectedAlias = remember(boardingNankaiStation) { resolveNankaiMainLineAlias(boardingNankaiStation) }
    val customEntry = boardingNankaiStation.isNotBlank() && selectedAlias == null
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("南海本線へ乗り換える駅（任意）", color = theme.primary, style = MaterialTheme.typography.titleMedium)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // "自動" is highlighted only when the text is blank. Any other button is highlighted
            // when the typed text resolves to its value, so typing an alias also highlights the
            // matching button.
            TransitQuickInterchanges.forEach { (value, label) ->
                AppAction(
                    label,
                    { onBoardingNankaiChanged(value) },
                    primary = if (value.isBlank()) boardingNankaiStation.isBlank() else selectedAlias == value,
                )
            }
        }
        OutlinedTextField(
            value = boardingNankaiStation,
            onValueChange = { onBoardingNankaiChanged(it.take(32)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("乗り換え駅フリー入力") },
            placeholder = { Text("例：なんば") },
            supportingText = {
                Text(
                    when {
                        customEntry -> "南海本線の駅名を選んでください（空欄なら自動検索）。"
                        selectedAlias != null -> "行きも帰りも「$selectedAlias」で南海本線に乗り換えるルートに固定します。"
                        else -> "空欄なら最適な乗換駅を自動で探します。"
                    },
                )
            },
            isError = customEntry,
            singleLine = true,
            colors = transitTextFieldColors(),
        )
        TransitMainLineInterchangeSuggestions(
            query = boardingNankaiStation,
            onSelect = { onBoardingNankaiChanged(it) },
        )
    }
}

/**
 * Maps the stored preference back to an option by keyword, in a fixed order. "乗換" is checked
 * first, so a value mentioning both transfers and speed counts as fewer transfers. For example
 * "最速" matches "速" and gives 最速. Text with none of the keywords gives "", which highlights おまかせ.
 */
@Composable
internal fun TransitPreferenceSelector(
    routePreference: String,
    onPreferenceChanged: (String) -> Unit,
) {
    val theme = LocalHubTheme.current
    val current = remember(routePreference) {
        when {
            routePreference.contains("乗換") -> "乗換を少なく"
            routePreference.contains("徒歩") -> "徒歩を少なく"
            routePreference.contains("運賃") || routePreference.contains("安") -> "運賃を安く"
            routePreference.contains("速") || routePreference.contains("早") -> "最速"
            else -> ""
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("優先条件", color = theme.primary, style = MaterialTheme.typography.titleMedium)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            TransitPreferenceOptions.forEach { (value, label) ->
                AppAction(
                    label,
                    { onPreferenceChanged(value) },
                    primary = current == value,
                )
            }
        }
    }
}

/**
 * Shows a label beside a narrow numeric field. The typed text goes to onValueChange unchanged, so
 * the caller parses or checks it. The label is also set as the field's content description because
 * it sits in a separate Text.
 */
@Composable
internal fun TransitMinutesField(
    label: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = LocalHubTheme.current.primary,
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .width(104.dp)
                .semantics { contentDescription = label },
            placeholder = { Text(placeholder) },
            suffix = { Text("分") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            shape = pelbeNixShape(12),
            colors = transitTextFieldColors(),
        )
    }
}

/**
 * AI draft of the home↔campus timetable for the commute settings. requestTransitAiDraft refuses
 * while AI use is not approved (AiAccess), and its message is shown here. The user reviews the
 * draft, then saves it into the commute settings (saveTransitTimetable).
 */
@Composable
internal fun TransitAiDraftPanel(
    homeStation: String,
    boardingNankaiStation: String,
    routePreference: String,
) {
    val theme = LocalHubTheme.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var manualTimesText by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Keyed on homeStation, so changing the home station discards an unsaved draft; the typed
    // times and the status line stay.
    var draft by remember(homeStation) { mutableStateOf<TransitAiDraft?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("AIで通学時刻表の下書きを作る", color = theme.primary, style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = manualTimesText,
            onValueChange = { manualTimesText = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("自宅発 → 南海乗車（任意・1行に1本）") },
            placeholder = { Text("7:20 → 7:35") },
            minLines = 2,
            shape = pelbeNixShape(12),
            colors = transitTextFieldColors(),
        )
        // busy is set before the coroutine starts and cleared after either outcome. The button is
        // also disabled while the home station is blank.
        AppAction(
            text = if (busy) "作成中…" else "AIで下書きを作成",
            onClick = {
                busy = true
                status = null
                scope.launch {
                    requestTransitAiDraft(
                        context,
                        homeStation,
                        boardingNankaiStation,
                        parseManualAccessTimesText(manualTimesText),
                        routePreference,
                    ).onSuccess {
                        draft = it
                    }.onFailure {
                        // A fixed message is used when the failure carries no message of its own.
                        status = it.message ?: "AI通学設定の作成に失敗しました。"
                    }
                    busy = false
                }
            },
            enabled = !busy && homeStation.isNotBlank(),
        )
        status?.let { Text(it, color = theme.muted, style = MaterialTheme.typography.bodySmall) }
        draft?.let { result ->
            Text("大学へ（平日）", color = theme.primary, style = MaterialTheme.typography.titleSmall)
            // The stored schedule strings are parsed and reformatted as time pairs for display
            // only.
            Text(formatTransitPairs(parseTransitScheduleLines(result.toCampusSchedule)), color = theme.muted, style = MaterialTheme.typography.bodySmall)
            Text("帰り（平日）", color = theme.primary, style = MaterialTheme.typography.titleSmall)
            Text(formatTransitPairs(parseTransitScheduleLines(result.fromCampusSchedule)), color = theme.muted, style = MaterialTheme.typography.bodySmall)
            if (result.needsVerification) {
                Text("公式の時刻表で確認してから使ってください。", color = theme.danger, style = MaterialTheme.typography.bodySmall)
            }
            result.notes.forEach { Text("・$it", color = theme.muted, style = MaterialTheme.typography.bodySmall) }
            if (result.dataSource.isNotBlank()) {
                Text("出典: ${result.dataSource}", color = theme.muted, style = MaterialTheme.typography.bodySmall)
            }
            // The manual times are parsed again from the current text, so edits made after
            // drafting are saved too. Clearing the draft hides the preview and the save button.
            AppAction(
                text = "この時刻表を保存",
                onClick = {
                    saveTransitTimetable(context, result, parseManualAccessTimesText(manualTimesText))
                    draft = null
                    status = "通学時刻表を保存しました。"
                },
            )
        }
    }
}
