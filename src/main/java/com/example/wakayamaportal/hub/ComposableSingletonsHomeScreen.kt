/*
 * Holds fixed Japanese button labels as composable lambdas with a RowScope receiver, fitting
 * row-scoped content slots.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val viewAllText: @Composable RowScope.() -> Unit = { 
    Text("すべて見る")
}

val closeText: @Composable RowScope.() -> Unit = { 
    Text("閉じる")
}
