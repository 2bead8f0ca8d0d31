/*
 * Holds a document's URI, display name and size, which may be null.
 */
package com.lorviria.android

import android.net.Uri

data class SafDocument(
    val uri: Uri,
    val name: String,
    val size: Long?,
)
