/*
 * Part of the storage stand-in (see FolderDocumentsProvider.kt): Robolectric's content resolver calls
 * a provider's five-argument query, which DocumentsProvider keeps final and unsupported; this shadow
 * hands it to the Bundle query that DocumentsProvider answers, as Android's resolver does.
 */
package host.storage

import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.DocumentsProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(DocumentsProvider::class)
class ShadowDocumentsProviderQuery {
    @RealObject
    private lateinit var provider: DocumentsProvider

    @Implementation
    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        provider.query(uri, projection, null as Bundle?, null as CancellationSignal?)
}
