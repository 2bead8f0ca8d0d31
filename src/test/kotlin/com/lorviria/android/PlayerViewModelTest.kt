/*
 * Drives PlayerViewModel under Robolectric through real imports from a temporary folder and checks
 * its state flow and its player. Each test builds the model on first use and registers it in a
 * ViewModelStore that is cleared after the test. Files are imported through open, which waits
 * until the import is over, so that settings, seeks and companion calls are checked against a
 * loaded project.
 */
package com.lorviria.android

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.lorviria.android.TestData.kja
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerViewModelTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val application: Application = ApplicationProvider.getApplicationContext()
    private val store = ViewModelStore()
    /**
     * Being lazy, the model is only created on first use, after a test has written its stored
     * preferences; putting it in the store lets release clear it after each test.
     */
    private val model by lazy { PlayerViewModel(application).also { store.put("model", it) } }

    @After
    fun release() = store.clear()

    /**
     * The import ends on the main looper, so the loop drains that looper and sleeps 20 ms at a
     * time until importing turns false; an import that never ends would hang the test.
     */
    private fun open(name: String, bytes: ByteArray) {
        model.importProject(Uri.fromFile(File(folder.root, name).apply { writeBytes(bytes) }))
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (model.state.value.importing)
    }

    private val settings get() = model.state.value.let { Triple(it.capo, it.pitch, it.speed) }

    @Test
    fun settingsAreClampedAndAStrangeSpeedIgnored() {
        open("a.kja", kja())
        model.setCapo(20)
        model.setPitch(-9)
        model.setSpeed(3f)
        model.setSpeed(Float.NaN)
        // Out-of-range values are pulled to the nearest bound: capo 20 becomes 12, pitch −9
        // becomes −6 and speed 3 becomes 1.5, while the NaN speed leaves 1.5 in place.
        assertEquals(Triple(12, -6, 1.5f), settings)
        model.seekTo(-50)
        assertEquals(0L, model.player.currentPosition)
    }

    @Test
    fun storedSettingsAreClampedWhenTheProjectOpens() {
        val id = TestData.sha256(kja())
        // Preferences are keyed by the SHA-256 of the .kja bytes plus a suffix, which must be the
        // id the import gives this project.
        application.getSharedPreferences("playback", Context.MODE_PRIVATE).edit()
            .putInt("$id.capo", 40).putInt("$id.pitch", 9).putFloat("$id.speed", Float.POSITIVE_INFINITY).putLong("$id.position", 900).apply()
        open("a.kja", kja())
        // Stored values get the same bounds as live ones, but an infinite speed falls back to 1
        // rather than to the 1.5 bound.
        assertEquals(Triple(12, 6, 1f), settings)
        assertEquals(900L, model.player.currentPosition)
        // The player's pitch factor is 2^(6/12) for the clamped pitch of 6 semitones, so the capo
        // of 12 does not reach the player.
        assertEquals(Math.pow(2.0, 0.5).toFloat(), model.player.playbackParameters.pitch, 1e-4f)
    }

    @Test
    fun theCompanionCallsActOnlyOnAPendingFileOfTheirKind() {
        model.useCompanionFolder(Uri.EMPTY)
        model.useSelectedCompanion(Uri.EMPTY)
        model.openPendingMp3Alone()
        // With nothing pending, none of the three calls changes any field of the default state.
        assertEquals(PlayerState(), model.state.value)
        open("a.cdg", TestData.cdg())
        assertEquals("a.cdg", model.state.value.pendingCompanion?.name)
        model.openPendingMp3Alone()
        // The pending file is a CDG, not an MP3, so openPendingMp3Alone leaves it waiting.
        assertEquals("a.cdg", model.state.value.pendingCompanion?.name)
        model.cancelCompanionRequest()
        assertNull(model.state.value.pendingCompanion)
    }
}
