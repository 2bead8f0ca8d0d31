/*
 * Imports a .kja ZIP project into a folder under the library directory, named by the SHA-256 of
 * the archive bytes. The archive is streamed into a temporary folder while it is hashed, and every
 * entry name is checked. The two JSON files are then parsed, and the media, optional cover and
 * optional CDG are copied with size and hash checks before the folder is renamed into place. load
 * re-reads a stored folder and re-verifies it, and every successful import ends by calling it. All
 * copying goes through copyBounded, which caps sizes and stops when the thread is interrupted.
 */
package com.lorviria.android.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipFile

class KjaImporter(private val library: File, private val limits: ImportLimits = ImportLimits()) {
    fun import(input: InputStream): ImportedProject = input.use(::importOpened)

    private fun importOpened(input: InputStream): ImportedProject {
        if (!library.isDirectory && !library.mkdirs()) error("Stockage du projet inaccessible.")
        // The dot-prefixed folder sits directly in library, so the final renameTo only moves it
        // within one directory; check(mkdir()) fails if the folder already exists.
        val temporary = File(library, ".import-${UUID.randomUUID()}").apply { check(mkdir()) }
        try {
            val archive = File(temporary, "package.kja")
            val archiveDigest = MessageDigest.getInstance("SHA-256")
            archive.outputStream().use { copyBounded(input, it, limits.archiveBytes, archiveDigest) }
            // Identical archive bytes always give the same 64-character lowercase id, which is the
            // form load's regex demands.
            val id = archiveDigest.digest().hex()
            val destination = File(library, id)
            ZipFile(archive).use { zip ->
                val seen = HashSet<String>()
                var inspected = 0
                // This first pass reads no content: it rejects archives with too many entries,
                // unsafe names, or names that differ only by case. The trailing slash is stripped
                // so that directory entries like "a/" can pass safeMember.
                zip.entries().asSequence().forEach { entry ->
                    inspected += 1
                    if (inspected > limits.entries) throw IllegalArgumentException("Trop de fichiers dans le projet.")
                    safeMember(entry.name.removeSuffix("/"))
                    // Lowercasing makes "Song.mp3" and "song.mp3" count as duplicates.
                    if (!seen.add(entry.name.lowercase())) throw IllegalArgumentException("Nom de fichier ZIP en double.")
                }
                val metadataText = zip.readJson("meta.json")
                val syncText = zip.readJson("sync.kja.json")
                val project = KjaParser.parse(metadataText, syncText)
                safeMember(project.audioFilename)
                val mediaFilename = localMediaName(project.audioFilename)
                val mediaHash = zip.copyTo(project.audioFilename, File(temporary, mediaFilename), limits.mediaBytes)
                if (project.audioHash != null && !mediaHash.equals(project.audioHash, true)) throw IllegalArgumentException("Le média ne correspond pas à son empreinte SHA-256.")
                project.coverFilename?.let { zip.copyTo(it, File(temporary, "cover"), limits.coverBytes) }
                // When no CDG is declared, a companion is searched for only when the media is MP3.
                // companionIndex returns an index into the list of non-directory entry names, or
                // null.
                val rawCdg = project.cdgFilename ?: if (mediaFilename == "media.mp3") {
                    val all = zip.entries().asSequence().filterNot { it.isDirectory }.map { it.name }.toList()
                    CompanionNames.companionIndex(project.audioFilename, all)?.let(all::get)
                } else null
                if (rawCdg != null) {
                    val cdgFile = File(temporary, "graphics.cdg")
                    val cdgHash = zip.copyTo(rawCdg, cdgFile, CdgDecoder.MAX_BYTES.toLong())
                    if (project.cdgHash != null && !cdgHash.equals(project.cdgHash, true)) throw IllegalArgumentException("Le CDG ne correspond pas à son empreinte SHA-256.")
                    CdgDecoder.inspect(cdgFile)
                    // The recorded digest is what load later compares against a fresh inspection
                    // of graphics.cdg.
                    File(temporary, "cdg.sha256").writeText(cdgHash, Charsets.US_ASCII)
                }
                File(temporary, "meta.json").writeText(metadataText)
                File(temporary, "sync.kja.json").writeText(syncText)
            }
            // The archive is removed first so it is not moved into the project folder along with
            // the extracted files.
            check(archive.delete())
            // An existing cache is kept unless it fails to load or its CDG state differs from the new import.
            if (destination.exists()) return try {
                load(id).also {
                    // For example, if the cached project has no CDG but this import produced
                    // graphics.cdg, the cache is rejected and replaced.
                    val cdgRequirementChanged = ((it.cdgGraphics != null) != File(temporary, "graphics.cdg").isFile)
                    if (cdgRequirementChanged) throw IllegalArgumentException("Ancien cache sans CDG.")
                }
            } catch (exception: InterruptedException) {
                throw exception
            } catch (exception: Exception) {
                // The old folder is moved aside before the new one takes its name. If that second
                // rename fails, the old folder is renamed back, and it is deleted only after the
                // swap succeeds.
                val previous = File(library, ".replaced-${UUID.randomUUID()}")
                if (!destination.renameTo(previous)) error("Impossible de remplacer le cache du projet.")
                if (!temporary.renameTo(destination)) {
                    previous.renameTo(destination)
                    error("Impossible de conserver le projet.")
                }
                previous.deleteRecursively()
                load(id)
            } else {
                if (!temporary.renameTo(destination)) error("Impossible de conserver le projet.")
                // The media digest was already compared while it was being copied, so it is not
                // rehashed here.
                return load(id, verifyHash = false)
            }
        } catch (exception: Exception) {
            if (exception is KjaException) throw exception
            throw KjaException("Import impossible : ${exception.message ?: "archive illisible"}")
        } finally {
            // After a successful rename this path no longer exists, so the call only cleans up
            // after failures.
            temporary.deleteRecursively()
        }
    }

    private fun ZipFile.readJson(name: String): String {
        val entry = getEntry(name) ?: throw KjaException("Fichier absent : $name")
        // entry.size is the declared size and may be -1 when unknown. copyBounded enforces the
        // real byte limit.
        require(!entry.isDirectory && entry.size <= limits.jsonBytes)
        val output = ByteArrayOutputStream()
        getInputStream(entry).use { copyBounded(it, output, limits.jsonBytes) }
        // A strict decoder makes invalid UTF-8 throw instead of being silently replaced with
        // substitute characters.
        return Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(output.toByteArray()))
            .toString()
    }

    private fun ZipFile.copyTo(name: String, destination: File, maximum: Long): String {
        safeMember(name)
        val entry = getEntry(name) ?: throw KjaException("Média absent du projet : $name")
        // The range 1..maximum rejects empty entries and entries whose size is unknown (-1).
        require(!entry.isDirectory && entry.size in 1..maximum) { "Taille de ressource incorrecte." }
        val digest = MessageDigest.getInstance("SHA-256")
        val copied = getInputStream(entry).use { input ->
            destination.outputStream().use { copyBounded(input, it, maximum, digest) }
        }
        // The bytes actually read must equal the declared size, so a stream that ends early is
        // rejected.
        require(copied == entry.size) { "Ressource tronquée." }
        return digest.digest().hex()
    }

    fun load(id: String, verifyHash: Boolean = true): ImportedProject {
        // Restricting id to 64 lowercase hex characters means it can only name a direct child
        // folder of library.
        require(id.matches(Regex("[a-f0-9]{64}")))
        val folder = File(library, id)
        var project = KjaParser.parse(File(folder, "meta.json").readText(), File(folder, "sync.kja.json").readText())
        val media = File(folder, localMediaName(project.audioFilename))
        require(media.isFile && media.length() > 0) { "Média importé introuvable." }
        if (verifyHash && project.audioHash != null) {
            val digest = MessageDigest.getInstance("SHA-256")
            // A null target means the media is only hashed and nothing is written.
            media.inputStream().use { copyBounded(it, null, limits.mediaBytes, digest) }
            if (!digest.digest().hex().equals(project.audioHash, true)) throw IllegalArgumentException("Le média importé a été modifié.")
        }
        val cdgFile = File(folder, "graphics.cdg")
        val hashFile = File(folder, "cdg.sha256")
        if (project.cdgFilename != null && !cdgFile.isFile) throw IllegalArgumentException("CDG du projet absent. Réimportez le .kja.")
        // If either the CDG file or its hash file is present, the CDG is inspected. That makes a
        // stray hash file without graphics.cdg an error rather than something silently ignored.
        val cdg = if (cdgFile.exists() || hashFile.exists()) CdgDecoder.inspect(cdgFile) else null
        if (cdg != null) {
            // The stored digest must match exactly as written at import, with no case folding.
            if (!hashFile.isFile || cdg.sha256 != hashFile.readText(Charsets.US_ASCII)) {
                throw IllegalArgumentException("CDG du projet modifié. Réimportez le .kja.")
            }
            if (project.cdgHash != null && !cdg.sha256.equals(project.cdgHash, true)) {
                throw IllegalArgumentException("Empreinte CDG incorrecte.")
            }
        }
        if (cdg != null) project = project.copy(warnings = project.warnings + cdg.warnings)
        return ImportedProject(id, folder, media, project, cdgFile.takeIf { cdg != null })
    }

    private fun localMediaName(member: String): String {
        safeMember(member)
        val extension = member.substringAfterLast('.', "").lowercase()
        // The extension is lowercased, so "song.MP3" maps to "media.mp3". A name without a dot
        // gives an empty extension, which is rejected.
        if (extension !in setOf("mp3", "mp4", "wav", "m4a", "flac", "ogg", "webm")) {
            throw IllegalArgumentException("Format média non pris en charge dans cette version : $extension")
        }
        return "media.$extension"
    }

    private fun safeMember(name: String) {
        // A name is rejected if it is blank, absolute, contains a backslash, a colon or a control
        // character, or has an empty, "." or ".." segment. For example, "a//b" and "../x" both
        // fail.
        val valid = name.isNotBlank() && !name.startsWith('/') && !name.contains('\\') && !name.contains(':') &&
            name.none { it < ' ' } && name.split('/').all { it.isNotEmpty() && it != "." && it != ".." }
        require(valid) { "Chemin interne ZIP non autorisé." }
    }

    private fun copyBounded(
        source: InputStream,
        target: OutputStream?,
        maximum: Long,
        digest: MessageDigest? = null
    ): Long {
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        // The interrupt flag is checked before each read of up to 64 KiB. The size check runs
        // before any write, so no output is written once the limit is passed.
        while (!Thread.currentThread().isInterrupted) {
            val read = source.read(buffer)
            if (read < 0) return total
            total += read
            require(total <= maximum) { "Le fichier dépasse la taille autorisée." }
            target?.write(buffer, 0, read)
            digest?.update(buffer, 0, read)
        }
        throw InterruptedException("Import interrompu")
    }

    /**
     * Masking with 255 prints bytes as unsigned values, so byte -1 becomes "ff".
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it.toInt() and 255) }
}
