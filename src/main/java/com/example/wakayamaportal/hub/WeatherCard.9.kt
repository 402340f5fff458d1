package com.example.wakayamaportal.hub

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.deskInk
import com.example.wakayamaportal.ui.theme.deskLine
import com.example.wakayamaportal.ui.theme.isDesk

/**
 * Compact tappable weather summary. The whole card calls onOpen in every state, including loading
 * and error.
 */
@Composable
internal fun WeatherPreview(
    snapshot: WeatherSnapshot?,
    loading: Boolean,
    error: String?,
    onOpen: () -> Unit,
) {
    val colors = LocalHubTheme.current
    val shape = RoundedCornerShape(if (colors.isDesk) 8.dp else 14.dp)
    // Order matters: an error shows only when there is no snapshot to display. With a snapshot,
    // the error is hidden and staleness decides the label.
    val status = when {
        error != null && snapshot == null -> "再試行"
        snapshot?.isStale() == true -> "保存済み"
        else -> "詳細"
    }
    // Uses the same condition as the retry branch so the danger color appears only with the retry
    // label.
    val statusColor = if (error != null && snapshot == null) colors.danger else colors.muted
    // Clip comes before clickable so the press ripple stays inside the rounded shape. heightIn
    // keeps the tap target at least 48dp tall.
    Surface(
        modifier = Modifier
            .clip(shape)
            .heightIn(min = 48.dp)
            .semantics {
                contentDescription = "天気の詳細を開く"
            }
            .clickable(role = Role.Button, onClick = onOpen),
        shape = shape,
        color = colors.surface,
        border = if (colors.isDesk) BorderStroke(deskLine, deskInk) else null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WeatherConditionIcon(
                conditionText = snapshot?.conditionText,
                loading = loading,
                modifier = Modifier.size(26.dp),
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Without a snapshot, including while loading, a generic label replaces the
                // temperature.
                Text(
                    snapshot?.temperatureText ?: "天気",
                    color = colors.primary,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    status,
                    color = statusColor,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
