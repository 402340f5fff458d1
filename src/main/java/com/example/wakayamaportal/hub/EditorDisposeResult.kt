/*
 * Ends an editor session when its composition is disposed: it marks the editor as gone, so later
 * image imports discard their own files, then deletes all staged background drafts unless the host
 * activity is only being recreated.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.example.wakayamaportal.ui.theme.discardThemeBackgroundDraft
import java.util.concurrent.atomic.AtomicBoolean

internal class EditorDisposeResult(
    private val editorAlive: AtomicBoolean,
    private val context: Context,
    private val draftsState: State<ArrayList<String>>,
) : DisposableEffectResult {
    override fun dispose() {
        editorAlive.set(false)
        // Drafts survive a configuration change so the recreated editor can still use them.
        val configurationChangingHost = editorActivity(context)?.isChangingConfigurations == true
        if (!configurationChangingHost) {
            draftsState.value.forEach { draft -> discardThemeBackgroundDraft(context, draft) }
        }
    }
}
