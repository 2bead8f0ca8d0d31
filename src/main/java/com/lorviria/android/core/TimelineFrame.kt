/*
 * Result of Timeline.at: chord, active words, line index, next chord.
 */
package com.lorviria.android.core

data class TimelineFrame(val chord: Chord?, val activeWords: List<TimedWord>, val lineIndex: Int?, val nextChord: Chord? = null)
