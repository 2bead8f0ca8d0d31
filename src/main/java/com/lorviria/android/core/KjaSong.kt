/*
 * Holds one parsed .kja project: display fields, chord and word timing, warnings, and the raw meta
 * and sync JSON it was built from.
 */
package com.lorviria.android.core

data class KjaSong(
    val title: String,
    val artist: String,
    val key: String,
    val audioFilename: String,
    val audioHash: String?,
    val coverFilename: String?,
    val chords: List<Chord>,
    val lines: List<String>,
    val words: List<TimedWord>,
    val warnings: List<String>,
    val metaJson: String,
    val syncJson: String,
    val cdgFilename: String? = null,
    val cdgHash: String? = null
)
