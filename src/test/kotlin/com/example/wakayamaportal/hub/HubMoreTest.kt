/*
 * Exercises the More tab of HubActivity: service links, the profile, theme and text size, account
 * sign-up and sign-in, premium state, backups, AI access and the app update. The Hub helpers
 * supply the context, complete onboarding before each test and launch the activity, and
 * openSection always goes through the More tab and waits for its heading before tapping a row.
 * Tests that reach a server start StandIns first, and checks read stored state such as
 * preferences, AccountSessionStore and AiAccess alongside the screen text.
 */
package com.example.wakayamaportal.hub

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.example.wakayamaportal.ai.AiAccess
import com.example.wakayamaportal.account.AccountSessionStore
import com.example.wakayamaportal.account.FakeAndroidKeyStore
import com.example.wakayamaportal.testing.Screen
import com.example.wakayamaportal.testing.StandIns
import com.example.wakayamaportal.ui.theme.PelbeNixTextSize
import com.example.wakayamaportal.ui.theme.loadCustomThemeConfig
import com.example.wakayamaportal.ui.theme.loadPelbeNixTextSize
import com.example.wakayamaportal.ui.theme.loadPelbeNixThemeSelection
import com.example.wakayamaportal.ui.theme.pelbeNixThemePreferences
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** H13 More tab, H14 appearance, H15 account, H16 AI access, H17 premium, H18 app update. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h3000dp")
class HubMoreTest {
    /**
     * Every test shares Hub.context, the same application context the hub writes to.
     */
    private val context get() = Hub.context

    /**
     * Every test starts from Hub.setupDone(), so none of them lands on the first-run guide.
     */
    @Before
    fun setUp() = Hub.setupDone()

    /**
     * Waiting for the section heading makes the tap hit the More list and not the screen that was
     * showing before.
     */
    private fun openSection(activity: HubActivity, row: String) {
        Hub.tab(activity, "その他")
        Hub.waitForText(activity, "設定・サービス")
        Screen.tap(row)
    }

    @Test
    fun moreTabLinksAndProfile() {
        val activity = Hub.launch()
        openSection(activity, "大学サービス")
        Screen.tap("成績")
        // Portal pages go to the in-app browser with their address in open_url; this one carries
        // the grades page identifier.
        assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra("open_url")!!.contains("SIW0001200"))
        Screen.tap("図書館グループ学習室予約")
        val library = shadowOf(activity).nextStartedActivity
        // The library reservation leaves the app as a plain ACTION_VIEW of its address.
        assertEquals(Intent.ACTION_VIEW, library.action)
        assertEquals("https://web.wakayama-u.ac.jp/lib/grouproom/", library.dataString)
        // Returns to the More list so the next row can be tapped.
        Screen.tap("その他に戻る")

        Screen.tap("アカウント・バックアップ")
        Screen.tap("確認済み学籍番号とニックネームの確認・編集")
        Screen.type("B2401234", "学籍番号")
        Screen.type("たろう", "ニックネーム")
        Screen.tap("実行")
        // The profile is read back from storage, not from the screen, to prove both fields were
        // written.
        assertEquals("B2401234", loadUserProfile(context).studentId)
        assertEquals("たろう", loadUserProfile(context).nickname)
    }

    @Test
    fun themesCustomThemeAndTextSize() {
        val activity = Hub.launch()
        openSection(activity, "外観・文字")
        Screen.tap("みかん")
        // Polled instead of asserted once, since the stored selection may change after the tap
        // returns.
        Hub.waitFor(activity, "the theme") { loadPelbeNixThemeSelection(pelbeNixThemePreferences(context)).id == "mikan" }

        Screen.tap("ほかのテーマ")
        Screen.tap("色を編集")
        Hub.waitForText(activity, "カスタムテーマ")
        Screen.type("#23714D", "メインの色")
        Screen.tap("適用")
        Hub.waitFor(activity, "the custom theme") { loadPelbeNixThemeSelection(pelbeNixThemePreferences(context)).id == "custom" }
        // Upper-cased so the comparison does not depend on the letter case the hex is stored in.
        assertEquals("#23714D", loadCustomThemeConfig(context).mainColorHex.uppercase())

        Screen.tap("大きめ")
        Hub.waitFor(activity, "the text size") { loadPelbeNixTextSize(context) == PelbeNixTextSize.LARGE }
    }

    @Test
    fun accountSignUpVerifySignOutSignInAndPremiumStaysUnpaid() {
        StandIns.start()
        // Installed before the hub launches, so key store calls made while signing in go to the
        // fake.
        FakeAndroidKeyStore.install()
        val email = "c2409876@wakayama-u.ac.jp"
        val activity = Hub.launch()
        openSection(activity, "アカウント・バックアップ")
        Screen.tap("新規登録")
        Screen.type(email, "大学メール")
        Screen.type("Passw0rd1", "パスワード")
        Screen.type("Passw0rd1", "パスワード確認")
        Screen.tap("登録して確認メールを送る")
        Hub.waitForText(activity, "確認コード")
        // mailedCode returns the code the StandIns mail service recorded for this address.
        Screen.type(StandIns.mailedCode(email), "確認コード")
        Screen.tap("確認してログイン")
        Hub.waitForText(activity, "$email でログイン中")
        assertNotNull(AccountSessionStore(context).load())

        Screen.tap("ログアウト")
        // Sign-out must both clear the stored session and remove the signed-in line from the
        // screen.
        Hub.waitFor(activity, "the sign-in form") { AccountSessionStore(context).load() == null && "ログイン中" !in Screen.text(activity) }
        Screen.type(email, "大学メール")
        Screen.type("Passw0rd1", "パスワード")
        Screen.tap("ログイン")
        Hub.waitForText(activity, "$email でログイン中")

        // Premium: the billing stand-in answers unpaid.
        Screen.tap("その他に戻る")
        Screen.tap("AI機能・承認")
        Screen.tap("プレミアムコード・利用状態")
        Screen.tap("プレミアムの状態を確認")
        // The plan stays normal both before and after a code is entered, because the billing
        // service answers unpaid.
        Hub.waitForText(activity, "現在は通常プランです。")
        Screen.type("PREMIUM-CODE-1", "プレミアムコード")
        Screen.tap("コードで有効にする")
        Hub.waitForText(activity, "現在は通常プランです。")
    }

    @Test
    fun backupsAreExportedToDownloadsAndRestoredFromAFileOrTheLatest() {
        val prefs = context.getSharedPreferences("wakayama_hub_ui", Context.MODE_PRIVATE)
        // A known theme value lets the restores below be seen as the value coming back.
        prefs.edit().putString("visual_theme", "sakura").commit()
        // The start makes the day's backup.
        val activity = Hub.launch()
        // Launch writes the day's backup into filesDir/backups; waiting for a file there shows it
        // is done.
        Hub.waitFor(activity, "the daily backup") { File(context.filesDir, "backups").list().orEmpty().isNotEmpty() }
        // The Downloads entry MediaStore gives the first insert.
        val download = ByteArrayOutputStream()
        // The export's first MediaStore insert gets id 1, so its bytes are captured in download.
        shadowOf(context.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), download)
        openSection(activity, "アカウント・バックアップ")
        Screen.tap("バックアップをダウンロードに書き出す")
        Hub.waitForText(activity, "ダウンロードに書き出しました")
        val exported = download.toString(Charsets.UTF_8.name())

        // Restore from the exported file the user picks, then from the latest backup on the phone.
        prefs.edit().putString("visual_theme", "slate").commit()
        val picked = Uri.parse("content://com.android.providers.downloads.documents/document/42")
        // The picked document's content is the exported text, served by the shadow resolver when
        // the app opens it.
        shadowOf(context.contentResolver).registerInputStream(picked, exported.byteInputStream())
        Screen.tap("ファイルから復元")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // Answers the document picker as the system would, handing back the picked URI.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        Screen.idle()
        Screen.tap("このバックアップを復元する")
        Hub.waitFor(activity, "the restored theme") { prefs.getString("visual_theme", null) == "sakura" }

        // Reset again so this restore from the newest backup on the phone is checked on its own.
        prefs.edit().putString("visual_theme", "slate").commit()
        Screen.tap("端末の最新バックアップから復元")
        Screen.tap("このバックアップを復元する")
        Hub.waitFor(activity, "the restored theme") { prefs.getString("visual_theme", null) == "sakura" }
    }

    @Test
    fun aiAccessRequestIsRefusedAndAGrantWrittenLocallyIsWithdrawn() {
        StandIns.start()
        // A student id and a 64-character backup hash are stored first, giving the AI access check
        // an identity to send.
        context.getSharedPreferences("wakayama_user_profile", Context.MODE_PRIVATE).edit()
            .putString("student_id", "A1234567").putString("backup_key_hash", "ab".repeat(32)).commit()
        // A granted state written by the test alone: the server check on entry withdraws it.
        AiAccess.saveUnlocked(context, "test")
        val activity = Hub.launch()
        // On launch the hub asks the server and, refused, removes the locally written grant.
        Hub.waitFor(activity, "the server check") { !AiAccess.isAiUnlocked(context) }

        openSection(activity, "AI機能・承認")
        Screen.tap("利用方法・申請")
        Screen.tap("利用申請を送る")
        Hub.waitForText(activity, "この学籍番号のAI利用はまだ承認されていません。")
        // A refused request is not recorded as sent, so the stored student id stays blank.
        assertTrue(sharedAiAccessRequestSentStudentId(context).isBlank())
        Screen.tap("承認状態を確認")
        Hub.waitForText(activity, "まだ")
        assertFalse(AiAccess.isAiUnlocked(context))
    }

    @Test
    fun anUpdateIsFoundOnStartAndItsInstallerOpens() {
        StandIns.start()
        // Allowing package installs lets the update flow go on to the installer rather than
        // stopping at that permission.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val activity = Hub.launch()
        Hub.waitForText(activity, "v1.1 に更新できます。")
        Screen.tap("更新する")
        // The installer is started on the application, so it is read from the application's
        // shadow; peek keeps it queued for the read below.
        Hub.waitFor(activity, "the installer") {
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity()?.action == Intent.ACTION_VIEW
        }
        val installer = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
    }
}
