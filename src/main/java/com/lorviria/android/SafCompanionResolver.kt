/*
 * Finds the companion file of a document picked through the Storage Access Framework by searching
 * folder trees the app can read. resolve uses either one chosen tree or every persisted read tree
 * plus the trees remembered this session. For each tree it first tries the selected document's own
 * parent directly, then walks the tree breadth-first. Files with the same name and a compatible
 * size are compared by the SHA-256 of their contents, and a single matching folder is handed to
 * pair, which asks CompanionNames for the sibling.
 */
package com.lorviria.android

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import com.lorviria.android.core.CompanionNames
import com.lorviria.android.core.MediaDocument
import java.io.FileNotFoundException
import java.security.MessageDigest

class SafCompanionResolver(private val context: Context) {
    private val resolver: ContentResolver = context.contentResolver
    /**
     * Insertion-ordered and free of duplicates; it lasts only as long as this instance, and later
     * resolve calls without a chosen tree search it.
     */
    private val sessionTrees = linkedSetOf<Uri>()

    fun document(uri: Uri): SafDocument {
        resolver.query(
            uri,
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                return SafDocument(
                    uri = uri,
                    name = cursor.getString(0),
                    size = if (cursor.isNull(1)) null else cursor.getLong(1),
                )
            }
        }
        // When the query gives no cursor or no row, the name falls back to the last path segment
        // (possibly empty) and the size is unknown.
        return SafDocument(uri, uri.lastPathSegment.orEmpty(), null)
    }

    /**
     * The stream is opened only when the MediaDocument is opened; a null stream becomes an
     * IllegalStateException.
     */
    fun media(document: SafDocument): MediaDocument = MediaDocument(document.name) {
        resolver.openInputStream(document.uri) ?: error("Impossible d’ouvrir ${document.name}.")
    }

    fun rememberFolder(tree: Uri) {
        // A grant that cannot be persisted throws SecurityException, but the tree is still kept
        // for this session.
        try {
            resolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: SecurityException) {
        }
        sessionTrees += tree
    }

    fun resolve(selected: SafDocument, chosenTree: Uri? = null): List<SafDocument>? {
        val trees = if (chosenTree != null) {
            listOf(chosenTree)
        } else {
            // Persisted trees come first, so distinct() keeps them ahead of session duplicates.
            val persisted = resolver.persistedUriPermissions
                .filter { it.isReadPermission && DocumentsContract.isTreeUri(it.uri) }
                .map { it.uri }
            persisted + sessionTrees
        }
        val selectedId = documentId(selected.uri)
        val matches = mutableListOf<List<SafDocument>>()
        // Lazy, so the selected file is hashed at most once and only if some candidate reaches
        // comparison.
        val selectedDigest by lazy { digest(selected) }
        var sizeCandidates = 0

        for (tree in trees.distinct()) {
            try {
                // When the authority matches, the selected ID can be placed under this tree.
                // findDocumentPath gives IDs from the tree root down to the document, so for a
                // path [root, album, song] the children of album are listed.
                if (tree.authority == selected.uri.authority && selectedId != null) {
                    val path = runCatching {
                        DocumentsContract.findDocumentPath(
                            resolver,
                            DocumentsContract.buildDocumentUriUsingTree(tree, selectedId),
                        )?.path
                    }.getOrNull()
                    if (path != null && path.size >= 2) {
                        val children = children(tree, path[path.size - 2])
                            .filterNot { it.directory }
                            .map { it.document }
                        // If the selected ID is not among those files, the full scan below runs
                        // instead.
                        if (children.any { documentId(it.uri) == selectedId }) {
                            return pair(selected, children)
                        }
                    }
                }

                // Queue of directory IDs for a breadth-first walk, seeded with the tree's root.
                val pending = ArrayDeque<String>()
                pending += DocumentsContract.getTreeDocumentId(tree)
                val visited = linkedSetOf<String>()
                var scanned = 0
                // scanned restarts for each tree, so each tree is limited to 512 distinct
                // directories and about 20,000 listed entries.
                while (pending.isNotEmpty() && visited.size < MAX_DIRECTORIES) {
                    if (Thread.currentThread().isInterrupted) throw InterruptedException("Recherche interrompue.")
                    val parent = pending.removeFirst()
                    // A directory ID queued twice is listed only once.
                    if (!visited.add(parent)) continue
                    val children = children(tree, parent)
                    scanned += children.size
                    if (scanned > MAX_ENTRIES) break
                    val files = children.filterNot { it.directory }.map { it.document }
                    // Finding the selected document itself in this folder ends the search without
                    // any hashing.
                    if (tree.authority == selected.uri.authority && selectedId != null &&
                        files.any { documentId(it.uri) == selectedId }
                    ) return pair(selected, files)
                    val sameName = files.filter { it.name == selected.name }
                    // An unknown size on either side never excludes a candidate.
                    val candidates = sameName.filter {
                        selected.size == null || it.size == null || it.size == selected.size
                    }
                    for (candidate in candidates) {
                        sizeCandidates += 1
                        // The counter spans all trees, so the ninth candidate anywhere aborts the
                        // whole search with null.
                        if (sizeCandidates > MAX_SIZE_CANDIDATES) return null
                        // The folder's whole file list is recorded. Several matches in one folder
                        // add the same list more than once, which the deduplication below
                        // collapses.
                        if (MessageDigest.isEqual(selectedDigest, digest(candidate))) matches += files
                    }
                    pending += children.filter { it.directory }.map { it.id }
                }
            } catch (_: SecurityException) {
            } catch (_: FileNotFoundException) {
            }
        }

        // Lists are equal when they hold the same (authority, document ID) pairs, so one folder
        // reached through two grants counts once.
        val uniqueMatches = matches.distinctBy { pair -> pair.map { it.uri.authority to documentId(it.uri) }.toSet() }
        // Zero or several distinct folders give null.
        return uniqueMatches.singleOrNull()?.let { pair(selected, it) }
    }

    private fun pair(selected: SafDocument, siblings: List<SafDocument>): List<SafDocument> {
        val companionIndex = CompanionNames.companionIndex(selected.name, siblings.map { it.name })
        // The selected file plus the sibling at the index CompanionNames reports.
        if (companionIndex != null) return listOf(selected, siblings[companionIndex])
        // An MP3 without a companion is returned alone.
        return if (CompanionNames.extension(selected.name) == "mp3") listOf(selected)
        else throw IllegalArgumentException("Le MP3 correspondant à ${selected.name} est absent du dossier autorisé.")
    }

    /**
     * Each child URI is built under the tree, so the tree's grant covers it. A null cursor raises
     * IllegalStateException, which resolve does not catch.
     */
    private fun children(tree: Uri, parent: String): List<Child> {
        val uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent)
        resolver.query(
            uri,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE,
            ),
            null,
            null,
            null,
        ).use { cursor ->
            checkNotNull(cursor) { "Le fournisseur ne permet pas de lire ce dossier." }
            return buildList {
                while (cursor.moveToNext()) {
                    // The row after the 20,000th throws IllegalArgumentException, and this escapes
                    // resolve because only SecurityException and FileNotFoundException are caught
                    // there.
                    require(size < MAX_ENTRIES) { "Ce dossier est trop volumineux. Autorisez le sous-dossier de la chanson." }
                    val id = cursor.getString(0)
                    add(
                        Child(
                            id = id,
                            directory = cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR,
                            document = SafDocument(
                                uri = DocumentsContract.buildDocumentUriUsingTree(tree, id),
                                name = cursor.getString(1),
                                size = if (cursor.isNull(3)) null else cursor.getLong(3),
                            ),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Null when the URI is not a document URI and getDocumentId throws.
     */
    private fun documentId(uri: Uri): String? = runCatching { DocumentsContract.getDocumentId(uri) }.getOrNull()

    /**
     * Reads in 64 KiB chunks and checks for interruption before each read. Passing 2 GiB in total
     * throws IllegalArgumentException.
     */
    private fun digest(document: SafDocument): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65536)
        var total = 0L
        media(document).open().use { input ->
            while (true) {
                if (Thread.currentThread().isInterrupted) throw InterruptedException("Recherche interrompue.")
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                require(total <= MAX_DOCUMENT_SIZE) { "Le fichier dépasse 2 Go." }
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest()
    }

    private data class Child(val id: String, val directory: Boolean, val document: SafDocument)
    private companion object {
        const val MAX_DIRECTORIES = 512
        const val MAX_ENTRIES = 20_000
        const val MAX_SIZE_CANDIDATES = 8
        /**
         * 2 × 1024³ = 2,147,483,648 bytes; the leading 2L keeps the product in Long, because it
         * would overflow Int.
         */
        const val MAX_DOCUMENT_SIZE = 2L * 1024 * 1024 * 1024
    }
}
