/*
 * Stand-in for the device's storage provider (Storage Access Framework), used on the host side only:
 * it serves one folder of the user's files to the document pickers and to SafCompanionResolver. It is
 * the device's, not the app's, so the app's manifest does not declare it; the launcher and the tests
 * register it under its own authority with [register]. It holds only what those callers use: a
 * document's display name, size and MIME type, a folder's children, opening a file for reading, tree
 * access and the roots query.
 */
package host.storage

import android.Manifest
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection
import org.robolectric.Robolectric

class FolderDocumentsProvider : DocumentsProvider() {
    override fun onCreate() = true

    override fun queryRoots(projection: Array<String>?): Cursor =
        MatrixCursor(projection ?: rootColumns).apply {
            newRow().add(Root.COLUMN_ROOT_ID, ROOT)
                .add(Root.COLUMN_DOCUMENT_ID, ROOT)
                .add(Root.COLUMN_TITLE, folder.name)
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_IS_CHILD)
        }

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor =
        MatrixCursor(projection ?: documentColumns).apply { addDocument(documentId) }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection ?: documentColumns).apply {
            file(parentDocumentId).listFiles().orEmpty().sortedBy { it.name }
                .forEach { addDocument("$parentDocumentId/${it.name}") }
        }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
        val file = file(documentId)
        if (!file.isFile) throw FileNotFoundException(documentId)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String) =
        documentId.startsWith("$parentDocumentId/")

    private fun MatrixCursor.addDocument(documentId: String) {
        val file = file(documentId)
        if (!file.exists()) throw FileNotFoundException(documentId)
        newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
            .add(Document.COLUMN_DISPLAY_NAME, file.name)
            .add(Document.COLUMN_SIZE, if (file.isFile) file.length() else null)
            .add(Document.COLUMN_MIME_TYPE, mimeType(file))
            .add(Document.COLUMN_FLAGS, 0)
            .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
    }

    /** Document ids are the path below the served folder, behind [ROOT]: "root/album/song.mp3". */
    private fun file(documentId: String): File {
        require(documentId == ROOT || documentId.startsWith("$ROOT/")) { "Document inconnu : $documentId" }
        val relative = documentId.removePrefix(ROOT).trimStart('/')
        require(relative.split('/').none { it == ".." }) { "Document inconnu : $documentId" }
        return if (relative.isEmpty()) folder else File(folder, relative)
    }

    private fun mimeType(file: File) = if (file.isDirectory) Document.MIME_TYPE_DIR
    else URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"

    companion object {
        const val AUTHORITY = "host.storage.documents"
        private const val ROOT = "root"
        private val rootColumns = arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS)
        private val documentColumns = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED,
        )

        /** The folder served; set by [register]. */
        @Volatile
        var folder = File(".")
            private set

        /**
         * Registers the provider with Robolectric as the device would, serving [served]. Its
         * content resolver queries need [ShadowDocumentsProviderQuery] in the test's shadows.
         */
        fun register(served: File) {
            folder = served.absoluteFile
            val info = ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            }
            Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info)
        }

        /** The content URI of a file (or folder) of the served folder, as the document picker gives it. */
        fun documentUri(path: String): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, id(path))

        /** The tree URI of a folder of the served folder ("" for itself), as the folder picker gives it. */
        fun treeUri(path: String): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, id(path))

        private fun id(path: String) = listOf(ROOT, path.trim('/')).filter { it.isNotEmpty() }.joinToString("/")
    }
}
