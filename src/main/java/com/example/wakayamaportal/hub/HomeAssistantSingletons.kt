/*
 * Holds one RowScope button-content lambda, created once and reused on every recomposition.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object HomeAssistantSingletons {

    val hiddenButtonLabel: @Composable RowScope.() -> Unit = {

        Text(text = "非表示")

    }
}
