/*
 * Pairs a display name with a factory that opens its byte stream.
 */
package com.lorviria.android.core

import java.io.InputStream

data class MediaDocument(
    val name: String,
    val open: () -> InputStream,
)
