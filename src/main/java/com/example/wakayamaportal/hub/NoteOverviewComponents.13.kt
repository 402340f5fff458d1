package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.isDesk

// Content of the manual collection guide card: icon, title, note count hint
// and a button that starts picking notes to group.
@Composable
private fun StudyNoteManualCollectionGuideCardContent(
    onClick: () -> Unit,
    colors: PelbeNixThemeColors,
    fallbackColor: Color,
    noteCount: Int
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon takes the theme's primary color only when colors.isDesk is true; otherwise
            // it uses the caller's fallbackColor.
            AppIcon(
                symbol = UiSymbol.Folder,
                modifier = Modifier.size(22.dp),
                tint = if (colors.isDesk) colors.primary else fallbackColor
            )
            // weight(1f) gives the text column whatever width is left after the 22dp icon and 10dp
            // gap, so long text wraps.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // The explicit size, line height and weight override the matching titleSmall
                // values.
                Text(
                    text = "手動で授業回を作る",
                    color = colors.primary,
                    style = MaterialTheme.typography.titleSmall,
                    lineHeight = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 17.sp
                )
                Spacer(Modifier.height(3.dp))
                // noteCount is inserted unchecked, so 0 or 1 still renders; this function does not
                // check the two-note minimum.
                Text(
                    text = "自動候補にない場合は、保存済みノート${noteCount}件から2件以上選んでまとめられます。",
                    color = colors.muted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        QuickAccessButton(
            text = "ノートを選んでまとめる",
            modifier = Modifier.fillMaxWidth(),
            onClick = onClick
        )
    }
}
