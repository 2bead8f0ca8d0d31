package com.lorviria.android

import android.content.ClipboardManager
import android.content.Intent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import com.lorviria.android.TestData.kja
import com.lorviria.android.TestData.mp3
import host.storage.ShadowDocumentsProviderQuery
import java.io.File
import kotlin.math.pow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** One test a job of the app, each through the real MainActivity as a user drives it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDocumentsProviderQuery::class])
class JobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var host: LorviRiaHost

    @After
    fun end() = host.close()

    private fun app(vararg files: Pair<String, ByteArray>): LorviRiaHost {
        files.forEach { (name, bytes) -> File(folder.root, name).apply { parentFile!!.mkdirs() }.writeBytes(bytes) }
        host = LorviRiaHost(compose, folder.root).start()
        return host
    }

    private fun shows(text: String) =
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun startShowsThePlayerScreenWithItsImportButton() {
        app()
        compose.onNodeWithText("Importer une chanson").assertIsEnabled()
        host.tap("Importer une chanson")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, host.pick("")?.action)
    }

    @Test
    fun importingAKjaShowsTheSongAndPreparesItsMedia() {
        app("song.kja" to kja())
        host.import("song.kja")
        listOf("Titre", "Artiste · Tonalité : Am", "un deux", "trois", "Am", "puis F", "empreinte de contrôle").forEach {
            assertTrue(it, shows(it))
        }
        assertTrue(host.state.durationMs in 3100L..3150L)
    }

    @Test
    fun playbackMovesTheLyricsAndChordsAndSeeks() {
        app("song.kja" to kja()).import("song.kja")
        host.tap("Lecture")
        host.play(1200)
        assertTrue(host.state.playing && host.state.positionMs >= 1200)
        assertEquals(1, host.state.frame.lineIndex)
        assertEquals(listOf("trois"), host.state.frame.activeWords.map { it.text })
        assertTrue(shows("F") && shows("puis —") && shows("0:01 / 0:03"))
        host.tap("Pause")
        assertFalse(host.state.playing)
        assertTrue(host.seek(300))
        assertEquals(0, host.state.frame.lineIndex)
        assertTrue(host.state.positionMs in 300L..340L)
    }

    @Test
    fun pitchSpeedAndCapoApplyAndStayWithTheirProject() {
        app("song.kja" to kja(), "other.kja" to kja(TestData.META.replace("Titre", "Autre"))).import("song.kja")
        listOf("Capo +", "Capo +", "Transposition +", "Vitesse −").forEach { assertTrue(host.tap(it)) }
        assertTrue(shows("G#m") && shows("Tonalité : A#m"))
        assertEquals(0.9f, host.model.player.playbackParameters.speed, 1e-4f)
        assertEquals(2.0.pow(1 / 12.0).toFloat(), host.model.player.playbackParameters.pitch, 1e-4f)
        host.import("other.kja")
        assertEquals(Triple(0, 0, 1f), Triple(host.state.capo, host.state.pitch, host.state.speed))
        host.import("song.kja")
        assertEquals(Triple(2, 1, 0.9f), Triple(host.state.capo, host.state.pitch, host.state.speed))
    }

    @Test
    fun anMp3AloneAndAnMp4VideoPlay() {
        app("a.mp3" to mp3()).import("a.mp3")
        assertTrue(host.tap("Continuer sans paroles"))
        assertEquals("source.mp3", host.state.project!!.media.name)
        assertNull(host.state.project!!.cdgGraphics)
        TestData.video(File(folder.root, "clip.mp4"))
        host.import("clip.mp4")
        assertEquals("source.mp4", host.state.project!!.media.name)
        assertTrue(surfaces(host.activity.window.decorView).isNotEmpty())
    }

    private fun surfaces(view: View): List<View> = listOf(view).filterIsInstance<SurfaceView>() +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { surfaces(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun anAviIsConvertedToMp4AndPlayedAsAVideo() {
        TestData.video(File(folder.root, "clip.avi"))
        app().import("clip.avi")
        assertEquals("source.mp4", host.state.project!!.media.name)
        assertTrue(host.state.durationMs > 0)
        assertTrue(surfaces(host.activity.window.decorView).isNotEmpty())
    }

    @Test
    fun aLoneMp3FindsItsCdgThroughTheAuthorizedFolderAndShowsItsGraphics() {
        app("album/a.mp3" to mp3(), "album/a.cdg" to TestData.cdg()).import("album/a.mp3")
        host.tap("Choisir le dossier de la chanson")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, host.pick("album")?.action)
        assertNotNull(host.state.project!!.cdgGraphics)
        val first = host.model.cdgFrame.value!!.pixels
        host.tap("Lecture")
        host.play(1100)
        assertFalse(first.contentEquals(host.model.cdgFrame.value!!.pixels))
        assertTrue(shows("Graphismes CD+G"))
    }

    @Test
    fun aKaraokeZipWithOnePairIsImported() {
        app("k.zip" to TestData.zip("dossier/Chanson.mp3" to mp3(), "dossier/Chanson.cdg" to TestData.cdg())).import("k.zip")
        assertEquals("Chanson", host.state.project!!.song.title)
        assertNotNull(host.state.project!!.cdgGraphics)
    }

    @Test
    fun theCompanionDialogOffersEachWayOut() {
        app("album/a.cdg" to TestData.cdg(), "album/a.mp3" to mp3(), "autre/b.mp3" to mp3()).import("album/a.cdg")
        assertFalse(shows("Continuer sans paroles"))
        host.tap("Choisir le dossier de la chanson")
        host.pick("autre")
        assertTrue(shows("n’a pas été retrouvé dans ce dossier"))
        host.tap("Annuler")
        assertNull(host.state.pendingCompanion)
        assertFalse(shows("Ajouter ce fichier"))
        host.import("album/a.cdg")
        host.tap("Choisir le fichier compagnon")
        host.pick("album/a.mp3")
        assertNotNull(host.state.project!!.cdgGraphics)
    }

    @Test
    fun theLastProjectReopensAtItsPositionPitchSpeedAndCapo() {
        app("song.kja" to kja()).import("song.kja")
        listOf("Lecture", "Capo +", "Transposition −", "Vitesse +").forEach { host.tap(it) }
        host.play(1500)
        host.tap("Pause")
        val saved = host.model.player.currentPosition // where the player stopped
        host.restart()
        val state = host.state
        assertEquals("Titre", state.project!!.song.title)
        assertEquals(saved, state.positionMs)
        assertEquals(Triple(1, -1, 1.1f), Triple(state.capo, state.pitch, state.speed))
        assertEquals(1.1f, host.model.player.playbackParameters.speed, 1e-4f)
    }

    @Test
    fun aCrashIsReportedOnTheNextStartAndCanBeCopied() {
        app().crash()
        host.rotate()
        assertFalse(shows("Un message technique"))
        host.restart()
        assertTrue(shows("Un message technique") && shows("Défaut simulé"))
        host.tap("Copier")
        val clipboard = host.activity.getSystemService(ClipboardManager::class.java)
        assertTrue(clipboard!!.primaryClip!!.getItemAt(0).text.contains("IllegalStateException: Défaut simulé"))
        assertFalse(shows("Un message technique"))
        host.restart()
        assertFalse(shows("Un message technique"))
    }

    @Test
    fun fullscreenBackScreenOnAndPauseOnStop() {
        app("song.kja" to kja()).import("song.kja")
        host.tap("Plein écran")
        assertFalse(shows("Importer une chanson"))
        assertTrue(shows("trois") && shows("Am"))
        assertTrue(host.back())
        assertTrue(shows("Importer une chanson"))
        host.tap("Lecture")
        val flags = { host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        assertNotEquals(0, flags())
        host.rotate()
        assertTrue(host.state.playing)
        host.stop()
        assertFalse(host.state.playing)
        host.foreground()
        assertEquals(0, flags())
    }

    @Test
    fun errorsAreShownWithoutACrash() {
        app("notes.txt" to "texte".toByteArray(), "bad.kja" to kja(meta = "{}"),
            "noise.kja" to kja(TestData.META.replace("audio.mp3", "noise.mp3"), TestData.SYNC, "noise.mp3" to ByteArray(5000) { 7 }))
        host.import("notes.txt")
        assertTrue(shows("Format accepté : .kja, MP4, AVI, MP3 ou MP3 + CDG."))
        host.import("bad.kja")
        assertTrue(shows("Projet .kja invalide"))
        host.import("noise.kja")
        host.play(200)
        assertTrue(shows("Lecture impossible"))
    }
}
