/*
 * Keeps the feature-search labels as single lambda instances that are reused across
 * recompositions.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object FeatureSearchSingletons {

    val searchFeatureButtonLabel: @Composable RowScope.() -> Unit = {

        Text(text = "機能を検索")

    }

    /**
     * Same text as searchFeatureButtonLabel, but it has no RowScope receiver, so it fits a title
     * slot.
     */
    val searchFeatureTitle: @Composable () -> Unit = {

        Text(text = "機能を検索")

    }

    val featureNameAndKeywordLabel: @Composable () -> Unit = {

        Text(text = "機能名・キーワード")

    }

    val closeButtonLabel: @Composable RowScope.() -> Unit = {

        Text(text = "閉じる")

    }
}
