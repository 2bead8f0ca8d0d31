/*
 * One word's text, start and end in seconds, optional line/word positions.
 */
package com.lorviria.android.core

data class TimedWord(
    val text: String,
    val start: Double,
    val end: Double,
    val lineIndex: Int?,
    val wordIndex: Int?,
)
