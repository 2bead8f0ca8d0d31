/*
 * Imports a single karaoke song from a ZIP stream, producing an ImportedProject from the
 * DirectMediaImporter. The stream is copied under a size cap into a fresh work folder and opened
 * as a ZIP, and every entry path is validated. It then requires exactly one MP3 and one CDG with
 * the same base name in the same folder, extracts both under a shared byte budget with size and
 * CRC checks, and passes them on. The work folder is deleted whatever the outcome.
 */
package com.lorviria.android.core

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class KaraokeZipImporter(
    private val temporaryRoot: File,
    private val mediaImporter: DirectMediaImporter,
    private val limits: KaraokeZipLimits = KaraokeZipLimits(),
) {
    fun import(input: InputStream): ImportedProject {
        if (!temporaryRoot.isDirectory && !temporaryRoot.mkdirs()) {
            throw IllegalStateException("Impossible de préparer le ZIP.")
        }
        // Each call gets its own random subfolder; check throws IllegalStateException if mkdir
        // returns false.
        val workDir = File(temporaryRoot, "zip-${UUID.randomUUID()}").apply {
            check(mkdir())
        }
        try {
            val archive = File(workDir, "archive.zip")
            archive.outputStream().use { output ->
                copyLimited(input, output, limits.archiveBytes)
            }
            // CP437 decodes the names of entries that are not flagged as UTF-8.
            ZipFile(archive, Charset.forName("CP437")).use { zip ->
                val entries = zip.entries().asSequence().take(limits.entries + 1).toList()
                if (entries.size > limits.entries) {
                    throw IllegalArgumentException("Le ZIP contient trop de fichiers.")
                }
                // Reject absolute, drive-letter, traversal and NUL-containing paths; keep only MP3/CDG files.
                val mediaEntries = entries.mapNotNull { entry ->
                    val normalized = entry.name.replace('\\', '/')
                    // Backslashes are already turned into slashes, so Windows-style paths meet the
                    // same checks; one bad path rejects the whole archive.
                    if (normalized.startsWith('/') || Regex("^[A-Za-z]:").containsMatchIn(normalized) ||
                        normalized.split('/').any { it == ".." || it == "." } || normalized.contains('\u0000')
                    ) {
                        throw IllegalArgumentException("Chemin non autorisé dans le ZIP.")
                    }
                    val name = normalized.substringAfterLast('/')
                    // Skips folders and macOS metadata files; the Triple holds the entry, its
                    // parent folder ("" at the root) and its file name.
                    if (!entry.isDirectory && !name.startsWith("._") && !normalized.startsWith("__MACOSX/") &&
                        CompanionNames.extension(name) in mediaExtensions
                    ) {
                        Triple(entry, normalized.substringBeforeLast('/', ""), name)
                    } else {
                        null
                    }
                }
                // Pair files sharing the same folder and base name, keeping groups that hold both MP3 and CDG.
                val groups = mediaEntries.groupBy { it.second to CompanionNames.stem(it.third) }
                    .values
                    .filter { group -> group.map { CompanionNames.extension(it.third) }.toSet() == mediaExtensions }
                if (groups.isEmpty()) {
                    throw IllegalArgumentException("Le ZIP ne contient pas de MP3 et CDG correspondants dans un même dossier.")
                }
                // Only one group of exactly two files passes, so pairs in two folders, or a group
                // of three with the same stem, are refused.
                if (groups.size != 1 || groups.single().size != 2) {
                    throw IllegalArgumentException(
                        "Le ZIP contient plusieurs paires ou des doublons. Ouvrez un ZIP contenant un seul karaoké.",
                    )
                }
                // The budget is shared: the second file may use only what the first left.
                var remainingExtracted = limits.extractedBytes
                val documents = groups.single().map { (entry, _, name) ->
                    if (entry.size > remainingExtracted) {
                        throw IllegalArgumentException("Les fichiers du ZIP dépassent la taille autorisée.")
                    }
                    val extracted = File(workDir, "source.${CompanionNames.extension(name)}")
                    val crc = CRC32()
                    val size = zip.getInputStream(entry).use { input ->
                        extracted.outputStream().use { output -> copyLimited(input, output, remainingExtracted, crc) }
                    }
                    // ZipEntry reports -1 when size or CRC is not recorded, which skips that
                    // comparison; empty files are always refused.
                    if (size <= 0L || (entry.size >= 0L && size != entry.size) || (entry.crc >= 0L && crc.value != entry.crc)) {
                        throw IllegalArgumentException("Le ZIP contient un fichier vide, incomplet ou endommagé.")
                    }
                    remainingExtracted -= size
                    // The opener reads the file only when invoked, so mediaImporter must finish
                    // reading before the finally block deletes workDir.
                    MediaDocument(name) { FileInputStream(extracted) }
                }
                return mediaImporter.import(documents)
            }
        } finally {
            workDir.deleteRecursively()
        }
    }

    private fun copyLimited(input: InputStream, output: OutputStream, maximum: Long, crc: CRC32? = null): Long {
        val buffer = ByteArray(65536)
        var total = 0L
        // Interruption is checked once per buffer and ends in InterruptedException.
        while (!Thread.currentThread().isInterrupted) {
            val read = input.read(buffer)
            if (read < 0) return total
            total += read
            // Checked before writing, so at most maximum bytes reach the output.
            if (total > maximum) {
                throw IllegalArgumentException("Le ZIP ou ses médias dépassent la taille autorisée.")
            }
            output.write(buffer, 0, read)
            crc?.update(buffer, 0, read)
        }
        throw InterruptedException("Import ZIP interrompu.")
    }

    private val mediaExtensions = setOf("mp3", "cdg")
}
