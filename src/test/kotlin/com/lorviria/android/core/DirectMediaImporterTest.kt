/*
 * Imports MP3, CDG and AVI documents through DirectMediaImporter into a temporary media folder and
 * reloads them by id. Each document is a name plus a stream supplier. The converter passed last
 * records each source name and copies the bytes, and the importer's middle callback fails the test
 * if it is ever called. The tests cover identity reuse, AVI conversion, cache repair and the
 * checks that load runs.
 */
package com.lorviria.android.core

import com.lorviria.android.TestData.cdg
import com.lorviria.android.TestData.mp3
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DirectMediaImporterTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val converted = mutableListOf<String>()
    private val importer by lazy {
        // The middle callback throws "non appelé", so any call to it fails the test.
        DirectMediaImporter(File(folder.root, "media"), { _, _, _ -> error("non appelé") }) { source, output ->
            converted += source.name
            output.writeBytes(source.readBytes())
        }
    }

    /**
     * Each call of the supplier returns a new stream over the same bytes.
     */
    private fun document(name: String, bytes: ByteArray) = MediaDocument(name) { bytes.inputStream() }

    private fun failure(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message

    @Test
    fun theSameFilesReuseOneIdentity() {
        val first = importer.import(listOf(document("a.mp3", mp3())))
        val marker = File(first.directory, "marker").apply { writeText("x") }
        // The id follows the content, not the name: b.mp3, with the same bytes, gets a.mp3's id
        // and its existing directory, marker included.
        val again = importer.import(listOf(document("b.mp3", mp3())))
        assertEquals(first.id, again.id)
        assertTrue(marker.isFile)
        val pair = importer.import(listOf(document("a.cdg", cdg()), document("a.mp3", mp3())))
        // Adding the CDG gives a different identity with its own graphics file.
        assertTrue(pair.id != first.id && pair.cdgGraphics!!.isFile)
        assertEquals("Le fichier sélectionné est vide.", failure { importer.import(listOf(document("c.mp3", ByteArray(0)))) })
    }

    @Test
    fun anAviGoesThroughTheVideoConverterAndIsKeptAsMp4() {
        val project = importer.import(listOf(document("clip.avi", byteArrayOf(1, 2, 3))))
        // The converter receives the stored copy named source.avi, not clip.avi; its output is
        // kept as source.mp4, and the JSON records the kind mp4.
        assertEquals(listOf("source.avi"), converted)
        assertEquals("source.mp4", project.media.name)
        assertEquals("mp4", JSONObject(File(project.directory, "direct-media.json").readText()).getString("kind"))
        // This converter only creates an empty file, which the importer refuses.
        val empty = DirectMediaImporter(File(folder.root, "other"), { _, _, _ -> }) { _, output -> output.createNewFile() }
        assertEquals("Conversion AVI : fichier MP4 vide.", failure { empty.import(listOf(document("clip.avi", byteArrayOf(1)))) })
    }

    @Test
    fun aDamagedCacheIsRebuilt() {
        val project = importer.import(listOf(document("a.cdg", cdg()), document("a.mp3", mp3())))
        // Overwriting the cached CDG with a one-second, one-tile CDG damages the cache.
        project.cdgGraphics!!.writeBytes(cdg(seconds = 1, tiles = 1))
        // The same two files in the other order map to the same project, and this import writes
        // the CDG back at its full length.
        assertNotNull(importer.import(listOf(document("a.mp3", mp3()), document("a.cdg", cdg()))).cdgGraphics)
        assertEquals(cdg().size.toLong(), project.cdgGraphics!!.length())
    }

    @Test
    fun loadChecksTheIdTheMediaAndTheCdg() {
        // An id holding a path segment is refused before any file is read.
        assertEquals("Identifiant média invalide.", failure { importer.load("media-../x") })
        val project = importer.import(listOf(document("a.cdg", cdg()), document("a.mp3", mp3())))
        val json = File(project.directory, "direct-media.json")
        // Changes version 2 to version 1 in the stored JSON.
        json.writeText(json.readText().replace("\"cdg_native_version\":2", "\"cdg_native_version\":1"))
        assertTrue(failure { importer.load(project.id) }!!.startsWith("Ancien CDG"))
        json.writeText(json.readText().replace("\"cdg_native_version\":1", "\"cdg_native_version\":2"))
        project.cdgGraphics!!.appendBytes(ByteArray(24))
        // The version is back to 2, but 24 extra bytes make the CDG differ from what was stored.
        assertTrue(failure { importer.load(project.id) }!!.startsWith("CDG local modifié"))
        project.media.appendBytes(byteArrayOf(0))
        // The CDG is still changed here, yet the media message comes out, so load checks the media
        // before the CDG.
        assertEquals("Média local absent ou endommagé. Importez-le à nouveau.", failure { importer.load(project.id) })
    }
}
