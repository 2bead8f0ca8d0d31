/*
 * Imports .kja archives built by TestData into a temporary library with KjaImporter and reloads
 * them by id. Each call of importer makes a fresh importer with the limits given. meta adds fields
 * to the stock metadata, and rejects expects a KjaException whose message contains the given text.
 * The tests cover unsafe and duplicate names, hashes, size limits, a companion CDG found by name,
 * the cache keyed by the archive's SHA-256 and the checks that load runs on a stored project.
 */
package com.lorviria.android.core

import com.lorviria.android.TestData.META
import com.lorviria.android.TestData.SYNC
import com.lorviria.android.TestData.cdg
import com.lorviria.android.TestData.kja
import com.lorviria.android.TestData.mp3
import com.lorviria.android.TestData.sha256
import com.lorviria.android.TestData.zip
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class KjaImporterTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun importer(limits: ImportLimits = ImportLimits()) = KjaImporter(File(folder.root, "library"), limits)

    /**
     * Each field goes in right after the opening brace with a trailing comma, so meta("\"a\":1")
     * gives {"a":1,"format_version":2,…}.
     */
    private fun meta(vararg fields: String) = META.replace("{", "{" + fields.joinToString("") { "$it," })

    private fun rejects(message: String, bytes: ByteArray, importer: KjaImporter = importer()) {
        val error = assertThrows(KjaException::class.java) { importer.import(bytes.inputStream()) }
        assertTrue(error.message, error.message!!.contains(message))
    }

    @Test
    fun unsafeOrDuplicateMemberNamesAreRefused() {
        // A member path with a parent step is refused even though meta.json never names that
        // member.
        rejects("Chemin interne ZIP non autorisé.", kja(META, SYNC, "../x" to byteArrayOf(1)))
        // A drive-letter audio_filename is refused in the same way.
        rejects("Chemin interne ZIP non autorisé.", kja(META.replace("audio.mp3", "c:/audio.mp3")))
        // AUDIO.MP3 clashes with audio.mp3 once case is ignored.
        rejects("Nom de fichier ZIP en double.", kja(META, SYNC, "AUDIO.MP3" to mp3()))
        rejects("Format média non pris en charge", kja(META.replace("audio.mp3", "audio.exe"), SYNC, "audio.exe" to mp3()))
    }

    @Test
    fun mediaAndCdgMustMatchTheirHashes() {
        // Sixty-four zeros make a well-formed SHA-256 that matches no test file.
        rejects("Le média ne correspond pas à son empreinte", kja(meta("\"audio_hash\":\"${"0".repeat(64)}\"")))
        val cdgMeta = meta("\"cdg_filename\":\"g.cdg\"", "\"cdg_hash\":\"${"0".repeat(64)}\"")
        rejects("Le CDG ne correspond pas à son empreinte", kja(cdgMeta, SYNC, "g.cdg" to cdg()))
        // With both hashes right, an archive of the same layout imports and its CDG is stored.
        val project = importer().import(kja(meta("\"audio_hash\":\"${sha256(mp3())}\"", "\"cdg_filename\":\"g.cdg\"", "\"cdg_hash\":\"${sha256(cdg())}\""), SYNC, "g.cdg" to cdg()).inputStream())
        assertNotNull(project.cdgGraphics)
    }

    @Test
    fun sizeLimitsAreEnforced() {
        // The 1000-byte media limit is below the 50040-byte MP3 that TestData makes.
        rejects("Taille de ressource incorrecte.", kja(), importer(ImportLimits(mediaBytes = 1000)))
        rejects("Le fichier dépasse la taille autorisée.", kja(), importer(ImportLimits(archiveBytes = 100)))
        rejects("Trop de fichiers dans le projet.", kja(), importer(ImportLimits(entries = 2)))
        // Only the "Import impossible" part of the message is checked for the 10-byte JSON limit.
        rejects("Import impossible", kja(), importer(ImportLimits(jsonBytes = 10)))
    }

    @Test
    fun aCompanionCdgBesideTheMp3IsFound() {
        // No cdg_filename is given, yet AUDIO.cdg beside audio.mp3 is taken on its stem regardless
        // of case and stored as graphics.cdg.
        assertEquals("graphics.cdg", importer().import(kja(META, SYNC, "AUDIO.cdg" to cdg()).inputStream()).cdgGraphics?.name)
    }

    @Test
    fun aCachedProjectIsReusedAndADamagedOneReplaced() {
        val importer = importer()
        val first = importer.import(kja().inputStream())
        // The project id is the SHA-256 of the archive's bytes.
        assertEquals(sha256(kja()), first.id)
        val marker = File(first.directory, "marker").apply { writeText("x") }
        importer.import(kja().inputStream())
        // Importing an intact project again leaves its directory as it was.
        assertTrue(marker.isFile)
        first.media.delete()
        val second = importer.import(kja().inputStream())
        // With its media gone, the next import rebuilds the directory, dropping the marker, and
        // puts the media back at the same path.
        assertFalse(marker.exists())
        assertEquals(first.media, second.media)
        assertTrue(second.media.isFile)
    }

    @Test
    fun loadChecksTheIdTheMediaAndTheCdg() {
        val importer = importer()
        // An id that holds a path step is refused.
        assertThrows(IllegalArgumentException::class.java) { importer.load("../projects") }
        val hashed = importer.import(kja(meta("\"audio_hash\":\"${sha256(mp3())}\"")).inputStream())
        // One extra byte makes the media disagree with the audio_hash given in its metadata.
        hashed.media.appendBytes(byteArrayOf(0))
        assertEquals("Le média importé a été modifié.", assertThrows(IllegalArgumentException::class.java) { importer.load(hashed.id) }.message)
        val graphics = importer.import(kja(meta("\"cdg_filename\":\"g.cdg\""), SYNC, "g.cdg" to cdg()).inputStream())
        // A trailing empty packet changes the CDG even though the file still holds only whole
        // packets.
        graphics.cdgGraphics!!.appendBytes(ByteArray(24))
        assertEquals("CDG du projet modifié. Réimportez le .kja.", assertThrows(IllegalArgumentException::class.java) { importer.load(graphics.id) }.message)
        graphics.cdgGraphics!!.delete()
        // Once the file is deleted, load gives the absent message rather than the modified one.
        assertEquals("CDG du projet absent. Réimportez le .kja.", assertThrows(IllegalArgumentException::class.java) { importer.load(graphics.id) }.message)
    }
}
