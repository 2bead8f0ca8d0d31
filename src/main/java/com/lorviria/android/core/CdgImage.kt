/*
 * Pairs a playback position in milliseconds with an array of pixels.
 */
package com.lorviria.android.core

data class CdgImage(
    val positionMs: Long,
    val pixels: IntArray
)
