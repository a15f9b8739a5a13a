/*
 * Checks the settings rules and the engine wrapper directly, with no activity: custom model names
 * kept as one JSON object, the default port, and the error that a missing model file raises.
 * Preferences are read back through their flows with first().
 */
package com.selsavex.app

import androidx.datastore.preferences.core.mutablePreferencesOf
import com.google.ai.edge.litertlm.Backend
import com.selsavex.app.data.AppPreferences
import com.selsavex.app.data.SetModelCustomNameEdit
import com.selsavex.app.engine.EngineInitException
import com.selsavex.app.engine.LlmEngine
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on in the settings and the engine wrapper. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    @Test
    fun customNamesAreOneJsonObjectAndABlankNameClearsOne() = runBlocking {
        prefs.setModelCustomName("a", "Alpha")
        prefs.setModelCustomName("b", "Beta")
        // A blank name removes the entry for 'a' rather than storing spaces.
        prefs.setModelCustomName("a", " ")
        assertEquals("""{"b":"Beta"}""", prefs.modelCustomNames.first())
        // Stored text that is not valid JSON is replaced by an object holding only the new name.
        // The edit takes the name first and the id second.
        val broken = mutablePreferencesOf(AppPreferences.KEY_MODEL_CUSTOM_NAMES to "{not json")
        SetModelCustomNameEdit("Gamma", "c").invoke(broken)
        assertEquals("""{"c":"Gamma"}""", broken[AppPreferences.KEY_MODEL_CUSTOM_NAMES])
    }

    @Test
    fun thePortIs8080UntilOneIsSaved() = runBlocking {
        assertEquals(8080, prefs.port.first())
        prefs.setServerPort(9000)
        assertEquals(9000, prefs.port.first())
    }

    @Test
    fun aMissingModelFileFailsToLoadWithItsPath() {
        val path = File(app.filesDir, "none.litertlm").path
        val error = assertThrows(EngineInitException::class.java) {
            // initialize() must throw before any inference, and its message names the missing
            // path.
            LlmEngine(path, app.cacheDir.path, Backend.GPU(), Backend.CPU(), 512).initialize(Backend.CPU())
        }
        assertTrue(error.message!!.contains(path))
    }
}
