/*
 * Builds Material 3 text-field and text-button colour sets from the current LocalHubTheme, so form
 * controls follow the hub palette. Both field builders use the theme surface for containers,
 * primaryDeep for text and dangerText for error borders and labels. When the theme reports isDesk,
 * borders switch to deskInk. For transit fields the cursor and focused label also switch to
 * deskInk, in place of the accent or success tint. The builders read a composition local, so they
 * can only be called during composition.
 */
package com.example.wakayamaportal.hub

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import com.example.wakayamaportal.ui.theme.deskInk
import com.example.wakayamaportal.ui.theme.isDesk

/**
 * 入力フィールドやボタンの配色。
 */
@Composable
fun seasideTextFieldColors(): TextFieldColors {
    val colors = LocalHubTheme.current
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = colors.primaryDeep,
        unfocusedTextColor = colors.primaryDeep,
        focusedContainerColor = colors.surface,
        unfocusedContainerColor = colors.surface,
        cursorColor = colors.primaryDeep,
        focusedBorderColor = if (colors.isDesk) deskInk else colors.accent,
        unfocusedBorderColor = if (colors.isDesk) deskInk else colors.muted.copy(alpha = 0.52f),
        errorBorderColor = colors.dangerText,
        focusedLabelColor = colors.primaryDeep,
        unfocusedLabelColor = colors.muted,
        errorLabelColor = colors.dangerText
    )
}

/**
 * Text and containers match the seaside fields, but the cursor, focused border and focused label
 * follow the success tint. Outside desk mode the unfocused border is that tint at 55% alpha.
 */
@Composable
fun transitTextFieldColors(): TextFieldColors {
    val colors = LocalHubTheme.current
    // Desk appearance uses ink instead of the success tint
    val tint = if (colors.isDesk) deskInk else colors.success
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = colors.primaryDeep,
        unfocusedTextColor = colors.primaryDeep,
        focusedContainerColor = colors.surface,
        unfocusedContainerColor = colors.surface,
        cursorColor = tint,
        focusedBorderColor = tint,
        unfocusedBorderColor = if (colors.isDesk) deskInk else tint.copy(alpha = 0.55f),
        errorBorderColor = colors.dangerText,
        focusedLabelColor = tint,
        unfocusedLabelColor = colors.muted,
        errorLabelColor = colors.dangerText
    )
}

/**
 * Text buttons in primaryDeep; disabled content is muted at 45% alpha, the same disabled style as
 * the danger variant.
 */
@Composable
fun seasideTextButtonColors(): ButtonColors = ButtonDefaults.textButtonColors(
    contentColor = LocalHubTheme.current.primaryDeep,
    disabledContentColor = LocalHubTheme.current.muted.copy(alpha = 0.45f)
)

/**
 * Same disabled style as the seaside button, with content in the theme's danger colour for
 * destructive actions.
 */
@Composable
fun dangerTextButtonColors(): ButtonColors = ButtonDefaults.textButtonColors(
    contentColor = LocalHubTheme.current.danger,
    disabledContentColor = LocalHubTheme.current.muted.copy(alpha = 0.45f)
)
