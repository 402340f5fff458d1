package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header of the study-note course detail screen: a back button, an options menu,
// the course title and the saved-note count line.
@Composable
fun StudyNoteCourseDetailHeader(title: String, count: Int, onBack: () -> Unit, onOpenAll: () -> Unit, onHide: (() -> Unit)? = null) {
    // Remembered so the menu stays open across recompositions until dismissed.
    val menuExpanded = remember { mutableStateOf(false) }
    Column {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            AppAction(text = "ノート一覧", onClick = onBack, symbol = UiSymbol.Back)
            // The weighted spacer takes all free width, pushing the menu button to the trailing
            // edge despite Arrangement.Start.
            Spacer(modifier = Modifier.weight(1f))
            // The Box wraps the button so the DropdownMenu is positioned against the button rather
            // than the whole row.
            Box(Modifier) {
                IconButton(
                    onClick = { menuExpanded.value = true },
                    modifier = Modifier.size(48.dp).semantics { contentDescription = "この科目の操作" },
                ) {
                    // The label lives on the 48dp IconButton's semantics, so the 18dp icon has
                    // none and is not announced twice.
                    ClearIcon(
                        icon = appActionImageVector(UiSymbol.More),
                        contentDescription = null,
                        tint = hubTheme.muted,
                        modifier = Modifier.size(18.dp),
                    )
                }
                DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false },) {
                    StudyNoteCourseDetailMenuItems(onOpenAll, onHide, menuExpanded, this)
                }
            }
        }
        val color = LocalHubTheme.current.primary
        Text(
            text = title,
            modifier = Modifier.padding(top = 8.dp),
            color = color,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge,
        )
        // The count is inserted unformatted, so 3 reads "保存済みノート 3 件"; zero or negative values get
        // no special wording.
        val str = "保存済みノート $count 件"
        val muted = LocalHubTheme.current.muted
        Text(
            text = str,
            modifier = Modifier.padding(top = 2.dp, bottom = 4.dp),
            color = muted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}
