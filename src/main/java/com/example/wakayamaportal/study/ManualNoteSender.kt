/*
 * Sends one study note to a remote transfer service, building the client on each call from
 * configured resources and authenticating with the current account session.
 */
package com.example.wakayamaportal.study

import android.content.Context
import com.example.wakayamaportal.AppBackupManager
import com.example.wakayamaportal.R
import com.example.wakayamaportal.account.SupabaseAccountService
import jp.pelbenix.transfer.NoteTransferClient
import jp.pelbenix.transfer.TransferSession
import java.net.URI

class ManualNoteSender(private val context: Context) {
    fun send(note: StudyNote) {
        // Keeps only the scheme and host, so any port or path in the configured URL is dropped.
        val baseUrl =
            context.getString(R.string.supabase_function_url)
                .let(URI::create)
                .let { uri -> "${uri.scheme}://${uri.host}" }
        val client =
            NoteTransferClient(
                projectUrl = baseUrl,
                apiKey = context.getString(R.string.supabase_anon_key),
                sessionProvider = {
                    val session = SupabaseAccountService(context).currentSession()
                        ?: error("その他 → WaDailyアカウントからログインしてください。PCも同じアカウントを使います。")
                    TransferSession(
                        ownerId = session.userId,
                        accessToken = session.accessToken,
                    )
                },
            )
        client.send(
            device = AppBackupManager.incrementalSyncDeviceId(context),
            note = note.toJson(),
        )
    }
}
