/*
 * Copies a picked image into a staged draft file on the IO dispatcher, then, on the main thread,
 * makes it the editor's background and adds it to the draft list that dispose later cleans up.
 * Errors become a message for the user, and the importing flag is cleared whenever the editor is
 * still open.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.wakayamaportal.ui.theme.ThemeBackgroundImageException
import com.example.wakayamaportal.ui.theme.discardThemeBackgroundDraft
import com.example.wakayamaportal.ui.theme.stageThemeBackgroundImage
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importBackgroundImage(
    editorAlive: AtomicBoolean,
    context: Context,
    uri: Uri,
    imageDrafts: MutableState<ArrayList<String>>,
    backgroundImage: MutableState<String>,
    saveError: MutableState<Boolean>,
    imageError: MutableState<String>,
    importing: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            val staged = stageThemeBackgroundImage(context, uri)
            var adopted = false
            try {
                // The alive check and the state writes run together on the main thread, so the
                // draft is either adopted or discarded below, never both.
                withContext(Dispatchers.Main.immediate) {
                    if (editorAlive.get()) {
                        // Assigning a new list, rather than mutating the old one, gives the State
                        // a new value, and it lets dispose see the added draft.
                        val next = ArrayList(imageDrafts.value)
                        next.add(staged)
                        imageDrafts.value = next
                        backgroundImage.value = staged
                        saveError.value = false
                        adopted = true
                    }
                }
            } finally {
                // The staged file is only kept if the still-open editor took it over.
                if (!adopted) discardThemeBackgroundDraft(context, staged)
            }
        }
    } catch (ce: CancellationException) {
        // Rethrown so that cancellation is not shown as an image error.
        throw ce
    } catch (e: Exception) {
        if (editorAlive.get()) {
            // Only a ThemeBackgroundImageException supplies its own message; any other error gets
            // the generic fallback text.
            imageError.value =
                (e as? ThemeBackgroundImageException)?.message
                    ?: "画像を読み込めませんでした。別の画像を選んでください。"
        }
    } finally {
        if (editorAlive.get()) importing.value = false
    }
}
