/*
 * Stores the chosen thinking level in private SharedPreferences and draws a chip row for picking
 * it, plus a composable that supplies premium status. The selector clamps the incoming selection
 * to the plan, locks premium-only levels for free users, and on tap writes the level to
 * preferences before calling onSelect. load applies the plan default and the clamp, while
 * loadRawOrDefault returns the stored level unclamped with LOW as its default.
 * rememberPremiumCapability starts from the cached snapshot and replaces it once a refresh
 * finishes on the IO dispatcher.
 */
package com.example.wakayamaportal.ai

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import com.example.wakayamaportal.hub.PremiumCapabilityCache
import com.example.wakayamaportal.hub.PremiumCapabilitySnapshot
import com.example.wakayamaportal.ui.theme.LocalPelbeNixTheme
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.deskInk
import com.example.wakayamaportal.ui.theme.deskLine
import com.example.wakayamaportal.ui.theme.deskPaper
import com.example.wakayamaportal.ui.theme.getSemantic
import com.example.wakayamaportal.ui.theme.isDesk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every read and write goes through applicationContext and the same file name and key, so all
 * three methods share one stored value.
 */
internal object AiThinkingSettings {
    private const val PrefsName = "pelbenix_ai_thinking"
    private const val Key = "thinking_level"

    fun load(context: Context, isPremium: Boolean): AiThinkingLevel {
        val raw = context.applicationContext
            .getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
            .getString(Key, null)
        // Missing or blank means the plan default (MEDIUM premium, LOW free); an unrecognised
        // stored string falls to fromApiValue's own default LOW, not the plan default.
        val saved = if (raw.isNullOrBlank()) AiThinkingLevel.defaultForPlan(isPremium) else AiThinkingLevel.fromApiValue(raw)
        // Clamping happens only on read: a stored "xhigh" loaded with isPremium false returns
        // HIGH, yet the saved "xhigh" stays in preferences.
        return saved.clampForPlan(isPremium)
    }

    fun loadRawOrDefault(context: Context): AiThinkingLevel {
        val raw = context.applicationContext
            .getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
            .getString(Key, null)
        // Unlike load, neither the plan default nor the clamp is applied, so a saved XHIGH comes
        // back as XHIGH whatever the plan.
        return if (raw.isNullOrBlank()) AiThinkingLevel.LOW else AiThinkingLevel.fromApiValue(raw)
    }

    fun save(context: Context, level: AiThinkingLevel) {
        // The core-ktx edit block applies asynchronously by default, so a load immediately after
        // may race the write on another thread.
        context.applicationContext.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
            .edit { putString(Key, level.apiValue) }
    }
}

@Composable
fun rememberPremiumCapability(): PremiumCapabilitySnapshot {
    val context = LocalContext.current
    // Seeding from the cache's current value gives the first frame a snapshot before the refresh
    // below completes.
    val snapshot = remember { mutableStateOf(PremiumCapabilityCache.current()) }
    // The effect is keyed on context, so it reruns if the context changes; assigning the result
    // recomposes every reader of the returned snapshot.
    LaunchedEffect(context) {
        snapshot.value = withContext(Dispatchers.IO) {
            PremiumCapabilityCache.loadOrRefresh(context)
        }
    }
    return snapshot.value
}

@Composable
internal fun AiThinkingLevelSelector(
    selected: AiThinkingLevel,
    isPremium: Boolean,
    onSelect: (AiThinkingLevel) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    modelLabel: String = if (isPremium) "Gemini 4 Neon" else "Gemini 4 Hydrogen",
) {
    val context = LocalContext.current
    val colors = LocalPelbeNixTheme.current
    val desk = colors.isDesk
    // Both the highlight and the hint use the clamped level, so a free user passed XHIGH sees HIGH
    // highlighted.
    val clamped = selected.clampForPlan(isPremium)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "推論の深さ",
            style = MaterialTheme.typography.titleSmall,
            color = colors.primary,
            fontWeight = FontWeight.SemiBold,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AiThinkingLevel.entries.forEach { level ->
                val locked = level.premiumOnly && !isPremium
                val isSelected = clamped == level
                val itemEnabled = enabled && !locked
                // Desk theme colors take precedence; otherwise selection picks the semantic info
                // tint.
                val container = when {
                    desk && isSelected -> deskInk
                    desk -> deskPaper
                    isSelected -> getSemantic(colors).infoSoft
                    else -> colors.surface
                }
                val content = when {
                    // Locked is checked first, though a locked chip can never also be selected
                    // because clamped is never XHIGH on a free plan.
                    locked -> colors.muted.copy(alpha = 0.72f)
                    desk && isSelected -> deskPaper
                    desk -> deskInk
                    isSelected -> getSemantic(colors).info
                    else -> colors.primary
                }
                val borderColor = when {
                    locked -> (if (desk) colors.muted else colors.border).copy(alpha = if (desk) 0.55f else 0.6f)
                    desk -> deskInk
                    isSelected -> getSemantic(colors).info
                    else -> colors.border
                }
                val shape = RoundedCornerShape(if (desk) 6.dp else 10.dp)
                Surface(
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .semantics {
                            this.selected = isSelected
                            role = Role.RadioButton
                        },
                    onClick = {
                        if (itemEnabled) {
                            AiThinkingSettings.save(context, level)
                            onSelect(level)
                        }
                    },
                    enabled = itemEnabled,
                    shape = shape,
                    color = container,
                    border = BorderStroke(if (desk) deskLine else 1.dp, borderColor),
                ) {
                    Text(
                        text = level.label + if (locked) "（プレミアム）" else "",
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                        color = content,
                    )
                }
            }
        }
        // The hint follows the clamped level, and free users also get a note that the top level
        // needs premium.
        Text(
            text = if (isPremium) {
                "$modelLabel · ${clamped.hint}"
            } else {
                "$modelLabel · ${clamped.hint}（最高はプレミアムで利用可）"
            },
            style = MaterialTheme.typography.bodySmall,
            color = colors.muted,
        )
    }
}
