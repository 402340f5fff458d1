/*
 * Checks PhonePreferences end to end in one test on a Robolectric application, so each assertion
 * depends on the state left by the step before it. Restoring an empty version 1 backup first gives
 * a known start in which weatherMode reads CURRENT. savePlace and saveColor take the value the
 * caller last read as their first argument and the new value as their second. A mismatch with what
 * is stored throws IllegalStateException, and an invalid new value throws
 * IllegalArgumentException. A backup taken midway is later restored over a deliberate change to
 * show it comes back whole.
 */
package com.example.wakayamaportal.storage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PhonePreferencesTest {
    @Test
    fun placeModeAndColoursStayValidAndSurviveABackup() {
        val prefs = PhonePreferences(RuntimeEnvironment.getApplication())
        prefs.restore("""{"version":1,"colors":{}}""")
        assertEquals("CURRENT", prefs.weatherMode())

        // Saving a place selects it; clearing it falls back to the campus. A stale read is refused.
        val home = SavedWeatherPlace("和歌山市", "和歌山県", 34.23, 135.17)
        prefs.savePlace(null, home)
        assertEquals(home, prefs.place())
        assertEquals("SAVED", prefs.weatherMode())
        // home is stored, so an expected value of null is a stale read and is refused even though
        // the new value, null, would otherwise clear the place.
        assertThrows(IllegalStateException::class.java) { prefs.savePlace(null, null) }
        // The expected value matches here, but latitude 91 is outside −90..90, so the write is
        // refused and the next assertion shows home is still stored.
        assertThrows(IllegalArgumentException::class.java) { prefs.savePlace(home, home.copy(latitude = 91.0)) }
        assertEquals(home, prefs.place())
        // Clearing with the correct expected value removes the place and moves the mode from SAVED
        // to CAMPUS.
        prefs.savePlace(home, null)
        assertNull(prefs.place())
        assertEquals("CAMPUS", prefs.weatherMode())
        assertThrows(IllegalArgumentException::class.java) { prefs.saveWeatherMode("SOMEWHERE") }

        // Subject colours come from the palette only, and each change is checked against the last read.
        val blue = subjectColorPalette.getValue("青")
        prefs.saveColor("線形代数", null, blue)
        // 0xFF000000 is not a palette value, so it is refused for a subject that has no colour
        // yet.
        assertThrows(IllegalArgumentException::class.java) { prefs.saveColor("英語", null, 0xFF000000L) }
        // Blue is already stored for 線形代数, so expecting null is stale.
        assertThrows(IllegalStateException::class.java) { prefs.saveColor("線形代数", null, subjectColorPalette.getValue("赤")) }
        assertEquals(mapOf("線形代数" to blue), prefs.colors())

        // A backup is restored whole; a malformed one changes nothing.
        val backup = prefs.backup()
        assertThrows(IllegalArgumentException::class.java) { prefs.restore("""{"version":2,"colors":{}}""") }
        // A colours entry holding 1 is refused like the wrong version, and neither failed restore
        // alters the stored blue.
        assertThrows(IllegalArgumentException::class.java) { prefs.restore("""{"version":1,"colors":{"x":1}}""") }
        // The colour is removed with the correct expected value, so the restore that follows must
        // bring it back.
        prefs.saveColor("線形代数", blue, null)
        prefs.restore(backup)
        assertEquals(mapOf("線形代数" to blue), prefs.colors())
        assertEquals("CAMPUS", prefs.weatherMode())
    }
}
