/*
 * Copies a chosen media file and an optional CDG into a temporary folder under root, hashing them
 * as they stream, and derives a content-based id from those hashes. If a folder with that id
 * already loads cleanly, it is reused. Otherwise AVI input is converted to MP4, a JSON manifest
 * records kind, title and hashes, and the temporary folder is renamed into place. The result
 * always comes from load, which re-reads the manifest and re-verifies every hash; load can also be
 * called directly with a stored id.
 */
package com.lorviria.android.core

import java.io.File
import java.security.MessageDigest
import java.util.UUID

import org.json.JSONObject

class DirectMediaImporter(private val root: File, private val converter: CdgConverter, private val videoConverter: VideoConverter = VideoConverter { _, _ -> error("Conversion AVI indisponible.") }) {
        // Written into each mp3+cdg manifest, and load rejects any other value, so raising it
        // forces those songs to be imported again.
        companion object { const val NATIVE_CDG_VERSION = 2 }
    fun import(documents: List<MediaDocument>): ImportedProject {
        val selection = MediaSelection.resolve(documents.map { it.name })
        require(!selection.isKja) { "Les projets .kja utilisent leur importeur existant." }
    if (!root.isDirectory && !root.mkdirs()) error("Impossible de créer la bibliothèque locale.")
        // The random dot-prefixed name keeps concurrent imports apart; the finally block removes
        // it on every exit path.
        val tmp = File(root, ".import-${UUID.randomUUID()}")
        if (!tmp.mkdir()) error("Impossible de préparer l’import.")
        return try {
            val document = documents[selection.mediaIndex]
            val ext = document.name.substringAfterLast('.').lowercase()
            var mediaFile = File(tmp, "source.$ext")
            val sourceHash = copy(document, mediaFile)
            // The CDG copy is capped at CdgDecoder.MAX_BYTES instead of the 2 GiB default.
            val cdgFile = selection.cdgIndex?.let { index -> File(tmp, "source.cdg").also { copy(documents[index], it, CdgDecoder.MAX_BYTES.toLong()) } }
            val inspection = cdgFile?.let { CdgDecoder.inspect(it) }
            val cdgHash = cdgFile?.let(::hash)
            // The id depends only on the extension and content hashes, not the file name, so the
            // same bytes picked under another name reuse the first folder and its stored title.
            val identityBytes = "direct-v1:$ext:$sourceHash:${cdgHash.orEmpty()}".toByteArray()
            val id = "media-${digest(identityBytes)}"
            val managed = File(root, id)
            if (managed.exists()) {
                // A cache that fails to load falls through to a rebuild, but InterruptedException
                // is rethrown so cancellation is not swallowed.
                try { return load(id) } catch (e: InterruptedException) { throw e } catch (e: Exception) { /* damaged cache: rebuilt below */ }
            }
            if (ext == "avi") {
                val mp4 = File(tmp, "source.mp4")
                videoConverter.convert(mediaFile, mp4)
                require(mp4.isFile && mp4.length() > 0) { "Conversion AVI : fichier MP4 vide." }
                mediaFile.delete()
                mediaFile = mp4
            }
            // AVI input is stored as MP4, so the manifest never records avi.
            val kind = if (ext == "avi") "mp4" else ext
            val json = JSONObject().put("version", 1).put("kind", if (cdgFile != null) "mp3+cdg" else kind).put("title", document.name.substringBeforeLast('.')).put("media", mediaFile.name).put("sha256", hash(mediaFile))
            if (cdgFile != null) json.put("cdg_native_version", NATIVE_CDG_VERSION).put("cdg_graphics", cdgFile.name).put("cdg_sha256", inspection!!.sha256)
            File(tmp, "direct-media.json").writeText(json.toString())
            val replaced = File(root, ".replaced-${UUID.randomUUID()}")
            // The existing folder is moved aside first; if the next rename fails, it is moved
            // back.
            if (managed.exists() && !managed.renameTo(replaced)) error("Impossible de remplacer le média endommagé.")
            if (!tmp.renameTo(managed)) { if (replaced.exists()) replaced.renameTo(managed); error("Impossible de conserver le média importé.") }
            replaced.deleteRecursively()
            // Reloading checks the freshly written files exactly as a later load would.
            load(id)
        } finally { tmp.deleteRecursively() }
    }
    fun load(id: String): ImportedProject {
        // Accepts only the form import produces, so File(root, id) can name nothing but a direct
        // child of root.
        require(Regex("""media-[a-f0-9]{64}""").matches(id)) { "Identifiant média invalide." }
        val dir = File(root, id)
        val json = JSONObject(File(dir, "direct-media.json").readText())
    require(json.getInt("version") == 1)
        val kind = json.getString("kind")
        if (kind == "mp3+cdg") require(json.optInt("cdg_native_version") == NATIVE_CDG_VERSION) { "Ancien CDG : sélectionnez à nouveau le MP3 et le CDG pour préparer la lecture CDG native." }
        // The media file name is fixed by kind rather than taken from the manifest.
        val mediaName = when (kind) { "mp3", "mp3+cdg" -> "source.mp3"; "mp4" -> "source.mp4"; else -> error("Type de média invalide.") }
        require(json.getString("media") == mediaName) { "Chemin média invalide." }
    val media = File(dir, mediaName)
        // The whole media file is hashed again on every load.
        require(media.isFile && media.length() > 0 && hash(media) == json.getString("sha256")) { "Média local absent ou endommagé. Importez-le à nouveau." }
        val cdg = if (kind == "mp3+cdg") {
            require(json.getString("cdg_graphics") == "source.cdg") { "Chemin CDG invalide." }
            File(dir, "source.cdg")
        } else null
        val inspection = cdg?.let { CdgDecoder.inspect(it) }
        if (inspection != null) require(inspection.sha256 == json.optString("cdg_sha256")) { "CDG local modifié ou ancien cache non vérifiable. Importez-le à nouveau." }
        return ImportedProject(id, dir, media, KjaSong(json.getString("title"), "", "", mediaName, null, null, emptyList(), emptyList(), emptyList(), inspection?.warnings.orEmpty(), "", ""), cdg)
    }
    // Streams in 64 KiB chunks, writing and hashing each one, and checks for interruption before
    // every read; exceeding maximum or reading nothing throws, leaving the partial file for the
    // caller's cleanup.
    private fun copy(document: MediaDocument, destination: File, maximum: Long = 2L * 1024 * 1024 * 1024): String {
                val sha = MessageDigest.getInstance("SHA-256")
        document.open().use { input -> destination.outputStream().use { output ->
            val buffer = ByteArray(65536)
            var total = 0L
            while (true) {
                if (Thread.currentThread().isInterrupted) throw InterruptedException("Import interrompu.")
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                if (total > maximum) throw IllegalArgumentException("Le fichier dépasse la limite autorisée ($maximum octets).")
                output.write(buffer, 0, read); sha.update(buffer, 0, read)
            }
            require(total > 0) { "Le fichier sélectionné est vide." }
        } }
        return sha.digest().hex()
    }
    private fun hash(file: File): String {
                val sha = MessageDigest.getInstance("SHA-256"); file.inputStream().use { val b = ByteArray(65536)
            while (true) { if (Thread.currentThread().isInterrupted) throw InterruptedException("Vérification interrompue."); val n = it.read(b); if (n < 0) break; sha.update(b, 0, n) } }
        return sha.digest().hex()
    }
    private fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).hex()
    // Each byte becomes two lowercase hex digits, so a 32-byte SHA-256 gives the 64 characters
    // load expects.
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
}
