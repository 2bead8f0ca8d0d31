/*
 * Feeds ZIP archives built in memory to KaraokeZipImporter, which extracts them into a work folder
 * and hands the single MP3 and CDG pair to a DirectMediaImporter. Each call of importer makes a
 * fresh importer with the limits given. rejects checks that the thrown IllegalArgumentException
 * message begins with the expected text. The tests cover pairing rules, unsafe paths, limits and
 * damaged entries.
 */
package com.lorviria.android.core

import com.lorviria.android.TestData.cdg
import com.lorviria.android.TestData.mp3
import com.lorviria.android.TestData.zip
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class KaraokeZipImporterTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun importer(limits: KaraokeZipLimits = KaraokeZipLimits()) = KaraokeZipImporter(
        File(folder.root, "work"), DirectMediaImporter(File(folder.root, "media"), { _, _, _ -> }), limits,
    )

    private fun rejects(message: String, bytes: ByteArray, limits: KaraokeZipLimits = KaraokeZipLimits()) {
        val error = assertThrows(IllegalArgumentException::class.java) { importer(limits).import(bytes.inputStream()) }
        assertTrue(error.message, error.message!!.startsWith(message))
    }

    @Test
    fun theOnePairInOneFolderIsImportedAndTheWorkFolderRemoved() {
        // The __MACOSX resource file and notes.txt are passed over, s.mp3 and S.CDG pair despite
        // the case difference, and the title is the file stem s.
        val project = importer().import(zip("__MACOSX/d/._s.mp3" to byteArrayOf(1), "d/s.mp3" to mp3(), "d/S.CDG" to cdg(), "notes.txt" to byteArrayOf(1)).inputStream())
        assertEquals("s", project.song.title)
        assertTrue(project.cdgGraphics!!.isFile)
        // After the import the work folder still exists but holds nothing.
        assertEquals(emptyList<String>(), File(folder.root, "work").list()!!.toList())
    }

    @Test
    fun pairsMustShareAFolderAndStandAlone() {
        // Files with the same stem in different folders do not make a pair.
        rejects("Le ZIP ne contient pas de MP3 et CDG correspondants", zip("a/s.mp3" to mp3(), "b/s.cdg" to cdg()))
        rejects("Le ZIP contient plusieurs paires", zip("s.mp3" to mp3(), "s.cdg" to cdg(), "t.mp3" to mp3(), "t.cdg" to cdg()))
        // s.mp3 and S.MP3 both count, so one CDG faces two MP3s and the archive is refused as
        // holding several pairs.
        rejects("Le ZIP contient plusieurs paires", zip("s.mp3" to mp3(), "S.MP3" to mp3(), "s.cdg" to cdg()))
    }

    @Test
    fun unsafePathsAreRefused() {
        // A parent step, an absolute path, a drive letter and a dot segment are each refused.
        listOf("../s.mp3", "/s.mp3", "C:/s.mp3", "d/./s.mp3").forEach { rejects("Chemin non autorisé dans le ZIP.", zip(it to mp3())) }
    }

    @Test
    fun limitsAreEnforced() {
        val pair = zip("s.mp3" to mp3(), "s.cdg" to cdg())
        // Two entries exceed a limit of one.
        rejects("Le ZIP contient trop de fichiers.", pair, KaraokeZipLimits(entries = 1))
        rejects("Le ZIP ou ses médias dépassent", pair, KaraokeZipLimits(archiveBytes = 100))
        // The MP3 is 417 × 120 = 50040 bytes and the CDG 3 × 300 × 24 = 21600, so together 71640
        // bytes pass the 50140-byte limit, though the MP3 alone stays under it.
        rejects("Les fichiers du ZIP dépassent", pair, KaraokeZipLimits(extractedBytes = mp3().size + 100L))
    }

    @Test
    fun emptyOrDamagedEntriesAreRefused() {
        rejects("Le ZIP contient un fichier vide", zip("s.mp3" to ByteArray(0), "s.cdg" to cdg()))
        val damaged = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                listOf("s.mp3" to mp3(), "s.cdg" to cdg()).forEach { (name, data) ->
                    zip.putNextEntry(ZipEntry(name).apply {
                        // STORED entries carry their size and CRC ahead of the data, so a changed
                        // data byte fails the CRC check when the entry is read.
                        method = ZipEntry.STORED
                        size = data.size.toLong()
                        crc = CRC32().apply { update(data) }.value
                    })
                    zip.write(data)
                }
            }
        }.toByteArray()
        // Byte 200 falls early in s.mp3's stored data, so that entry's CRC no longer matches.
        damaged[200] = 1
        rejects("Le ZIP contient un fichier vide, incomplet ou endommagé.", damaged)
    }
}
