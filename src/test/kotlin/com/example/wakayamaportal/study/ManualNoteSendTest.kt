/*
 * Sends one saved note to the PC from its detail screen and then reads the stored rows back. The
 * check runs through NoteTransferClient, independently of the screen. setUp starts StandIns,
 * installs FakeAndroidKeyStore and installs Screen, and signIn needs all three. signIn creates and
 * verifies a fresh account and turns the resulting user id and access token into a
 * TransferSession. The test taps through the menu to send, waits for the confirmation text, and
 * expects the listing to hold exactly one row with the note's title and id.
 */
package com.example.wakayamaportal.study

import android.content.Context
import com.example.wakayamaportal.R
import com.example.wakayamaportal.account.FakeAndroidKeyStore
import com.example.wakayamaportal.account.SupabaseAccountService
import com.example.wakayamaportal.testing.Screen
import com.example.wakayamaportal.testing.StandIns
import jp.pelbenix.transfer.NoteTransferClient
import jp.pelbenix.transfer.TransferSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** "PC に送る" on a note's detail: ManualNoteSender → NoteTransferClient → the Supabase stand-in's REST table. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class ManualNoteSendTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIns.start()
        FakeAndroidKeyStore.install()
        Screen.install()
    }

    /**
     * Signs up with a new address each call and verifies it with the code StandIns recorded, so
     * the session belongs to a brand-new user.
     */
    private fun signIn(): TransferSession {
        val service = SupabaseAccountService(context)
        val email = "s" + (System.nanoTime() % 10_000_000).toString().padStart(7, '0') + "@wakayama-u.ac.jp"
        service.signUp(email, "pass1234")
        val code = StandIns.mailedCode(email)
        val session = service.verifySignupCode(email, code)
        return TransferSession(session.userId, session.accessToken)
    }

    @Test
    fun sendsTheSavedNoteToThePc() {
        val session = signIn()
        val note = context.savedNote("経済学入門", "第6回 ゲーム理論", "ナッシュ均衡")
        val activity = Robolectric.buildActivity(StudyNotesActivity::class.java, StudyNotesActivity.createIntent(context, note.id)).setup().get()
        // Idles after setup so the detail screen finishes loading the note before the menu is
        // tapped.
        Screen.idle(30)

        Screen.tap("メニュー")
        Screen.tap("PC に送る（RAGに追加）")
        Screen.tap("送る")
        waitFor { "この1件を送信しました" in Screen.text(activity) }
        assertTrue(Screen.text(activity), "この1件を送信しました" in Screen.text(activity))

        // Keeps only the scheme and host of the function URL, dropping any path and port, to form
        // the REST base address.
        val base = context.getString(R.string.supabase_function_url).let { java.net.URI(it) }.let { "${it.scheme}://${it.host}" }
        // The session is supplied through a lambda, and list returns the rows visible to that
        // user. A fresh user therefore has only the note just sent.
        val rows = NoteTransferClient(base, context.getString(R.string.supabase_anon_key), { session }).list()
        assertEquals(listOf("第6回 ゲーム理論" to note.id), rows.map { it.getString("title") to it.getString("note_id") })
    }
}
