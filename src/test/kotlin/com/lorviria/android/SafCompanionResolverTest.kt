/*
 * Checks how SafCompanionResolver turns a selected document into the MP3 and CDG pair beside it,
 * searching a folder tree that is either granted with the call or remembered earlier. Before each
 * test a small file tree is written to a temporary folder and served by FolderDocumentsProvider,
 * with the shadowed provider query in place. Each use of resolver builds a fresh resolver on the
 * application context.
 */
package com.lorviria.android

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.lorviria.android.TestData.cdg
import com.lorviria.android.TestData.mp3
import host.storage.FolderDocumentsProvider
import host.storage.FolderDocumentsProvider.Companion.documentUri
import host.storage.FolderDocumentsProvider.Companion.treeUri
import host.storage.ShadowDocumentsProviderQuery
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDocumentsProviderQuery::class])
class SafCompanionResolverTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * This is a getter, not a field, so each access makes a new resolver; the remembered-folder
     * test relies on that to show that the folder outlives one instance.
     */
    private val resolver get() = SafCompanionResolver(ApplicationProvider.getApplicationContext())

    @Before
    fun serve() {
        // a/b holds a full pair, a/t.cdg and a/u.mp3 stand alone in a, and c holds v.mp3 with two
        // CDGs whose names differ only in case.
        mapOf("a/b/s.mp3" to mp3(), "a/b/s.cdg" to cdg(), "a/t.cdg" to cdg(), "a/u.mp3" to mp3(), "c/v.mp3" to mp3(), "c/v.cdg" to cdg(), "c/V.CDG" to cdg())
            .forEach { (name, bytes) -> File(folder.root, name).apply { parentFile!!.mkdirs() }.writeBytes(bytes) }
        FolderDocumentsProvider.register(folder.root)
    }

    private fun names(documents: List<SafDocument>?) = documents?.map { it.name }

    @Test
    fun theChosenFolderIsWalkedToTheFilesFolder() {
        val selected = resolver.document(documentUri("a/b/s.mp3"))
        assertEquals(SafDocument(documentUri("a/b/s.mp3"), "s.mp3", mp3().size.toLong()), selected)
        // The whole tree is granted, yet the walk stops in the file's own folder a/b; the selected
        // file comes first, then its companion.
        assertEquals(listOf("s.mp3", "s.cdg"), names(resolver.resolve(selected, treeUri(""))))
        // u.mp3 has no CDG beside it and comes back alone, while a lone CDG is refused in the last
        // test.
        assertEquals(listOf("u.mp3"), names(resolver.resolve(resolver.document(documentUri("a/u.mp3")), treeUri("a"))))
        // Folder c does not contain the selected file, so nothing resolves.
        assertNull(resolver.resolve(selected, treeUri("c")))
    }

    @Test
    fun aFileFromElsewhereIsMatchedByItsContentInARememberedFolder() {
        val copy = File(folder.newFolder("elsewhere"), "s.cdg").apply { writeBytes(cdg()) }
        val selected = resolver.document(Uri.fromFile(copy))
        // A file URI from outside the provider is named but gets no size.
        assertEquals(SafDocument(Uri.fromFile(copy), "s.cdg", null), selected)
        // Before any folder is remembered, a file from elsewhere has no folder in which to be
        // found.
        assertNull(resolver.resolve(selected))
        resolver.rememberFolder(treeUri("a"))
        // A new resolver, as after a restart, still finds the persisted folder.
        assertEquals(listOf("s.cdg", "s.mp3"), names(resolver.resolve(selected)))
    }

    @Test
    fun aMissingOrAmbiguousCompanionIsRefused() {
        val lone = resolver.document(documentUri("a/t.cdg"))
        assertEquals("Le MP3 correspondant à t.cdg est absent du dossier autorisé.",
            assertThrows(IllegalArgumentException::class.java) { resolver.resolve(lone, treeUri("a")) }.message)
        val twice = resolver.document(documentUri("c/v.mp3"))
        // v.cdg and V.CDG both match v.mp3 once case is ignored, so the companion is ambiguous and
        // the call throws.
        assertThrows(IllegalArgumentException::class.java) { resolver.resolve(twice, treeUri("c")) }
    }
}
