package com.example.wakayamaportal.ui.theme

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.toArgb
import com.example.wakayamaportal.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The saved theme choice, as WakayamaPortalTheme shows it to every screen. */
@RunWith(RobolectricTestRunner::class)
class ThemeSelectionTest {
    @Test
    fun savedChoiceReachesTheOpenScreen() {
        Screen.install()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { WakayamaPortalTheme { Text("theme:" + LocalPelbeNixTheme.current.id) } }
        Screen.idle()
        assertTrue(Screen.text(activity).contains("theme:desk"))

        assertTrue(savePelbeNixTheme(activity, PelbeNixThemeMikan))
        Screen.idle()
        assertTrue(Screen.text(activity).contains("theme:mikan"))
        assertFalse(savePelbeNixTheme(activity, "retired"))
        assertEquals(PelbeNixThemeMikan, loadPelbeNixTheme(activity).id)

        // A custom theme keeps its colours, with an action colour readable on its surfaces; an
        // invalid colour is not saved.
        val prefs = pelbeNixThemePreferences(activity)
        assertTrue(saveCustomTheme(prefs, CustomThemeConfig(mainColorHex = "ffe08a", backgroundTintHex = "#526b85")))
        Screen.idle()
        assertTrue(Screen.text(activity).contains("theme:custom"))
        assertEquals("#FFE08A", loadCustomThemeConfig(activity).mainColorHex)
        val custom = loadPelbeNixTheme(activity)
        assertTrue(pelbeNixColorContrast(custom.accent.rgb(), custom.surfaceTint.rgb()) >= 4.8)
        assertFalse(saveCustomTheme(prefs, CustomThemeConfig(mainColorHex = "#12345")))
        assertEquals("#FFE08A", loadCustomThemeConfig(activity).mainColorHex)

        // An id saved by an older version falls back to the desk theme.
        prefs.edit().putString(PelbeNixThemePreferenceKey, "retired").commit()
        Screen.idle()
        assertTrue(Screen.text(activity).contains("theme:desk"))
    }

    private fun androidx.compose.ui.graphics.Color.rgb(): Int = toArgb() and 0xFFFFFF
}
