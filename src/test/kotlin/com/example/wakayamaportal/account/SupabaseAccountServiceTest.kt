package com.example.wakayamaportal.account

import com.example.wakayamaportal.testing.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Sign-up with a university e-mail, the code from the mail, sign-in and sign-out (Supabase stand-in). */
@RunWith(RobolectricTestRunner::class)
class SupabaseAccountServiceTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIns.start()
        FakeAndroidKeyStore.install()
    }

    @Test
    fun signUpVerifySignInAndSignOut() {
        val service = SupabaseAccountService(context)
        // Seven digits from nanoTime, zero-padded, give each run a new address; for example a
        // remainder of 42 gives "T0000042".
        val studentId = "T" + (System.nanoTime() % 10_000_000).toString().padStart(7, '0')
        val email = "${studentId.lowercase()}@wakayama-u.ac.jp"

        // Only a student address of the university, and a password of 8+ with a letter and a digit.
        assertThrows(IllegalStateException::class.java) { service.signUp("$studentId@gmail.com", "pass1234") }
        // Only the bare university domain is accepted; a subdomain fails like any outside domain.
        assertThrows(IllegalStateException::class.java) { service.signUp("$studentId@mail.wakayama-u.ac.jp", "pass1234") }
        // "password" has no digit and "pa55" is under 8 characters, so both are rejected.
        assertThrows(IllegalArgumentException::class.java) { service.signUp(email, "password") }
        assertThrows(IllegalArgumentException::class.java) { service.signUp(email, "pa55") }

        // Surrounding spaces and upper case are normalized, so the result carries the lower-case
        // address.
        val result = service.signUp(" ${email.uppercase()} ", "pass1234")
        assertEquals(AccountSignupResult.ConfirmationRequired(email), result)
        val unconfirmed = assertThrows(AccountServiceException::class.java) { service.signIn(email, "pass1234") }
        assertEquals("大学メールの確認が完了していません。確認コードを入力してください。", unconfirmed.message)
        // A code with a letter in it is refused.
        assertThrows(AccountServiceException::class.java) { service.verifySignupCode(email, "000000x") }

        val code = StandIns.mailedCode(email)
        // The mailed code is split into groups of three, for example "123456" becomes "123 456",
        // and is still accepted.
        val session = service.verifySignupCode(email, code.chunked(3).joinToString(" "))
        assertEquals(email, session.email)
        assertEquals(studentId, UniversityEmailIdentity.studentIdFromEmail(session.email))
        // A second service instance reads the same session, so the session persists beyond the
        // instance that made it.
        assertEquals(session, SupabaseAccountService(context).currentSession(refreshIfNeeded = false))

        service.signOut()
        assertNull(service.currentSession())
        val wrong = assertThrows(AccountServiceException::class.java) { service.signIn(email, "pass12345") }
        assertEquals("メールアドレスまたはパスワードが正しくありません。", wrong.message)
        val signedIn = service.signIn(email, "pass1234")
        // Each sign-in issues a new access token.
        assertTrue(signedIn.accessToken != session.accessToken)
        assertNotNull(service.currentSession())
    }
}
