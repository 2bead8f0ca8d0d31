/*
 * Answers what is playing at a playback position by sorting chords and words by start and
 * precomputing each lyric line's span. at() converts milliseconds to seconds and tests half-open
 * [start, end) intervals.
 */
package com.lorviria.android.core

class Timeline(private val song: KjaSong) {
    private val chords = song.chords.sortedBy { it.start }
    private val words = song.words.sortedBy { it.start }
    // (line index, earliest word start, latest word end) per line, ordered by start
    private val lines = song.words.filter { it.lineIndex != null }
        .groupBy { it.lineIndex!! }.map { (index, values) -> Triple(index, values.minOf { it.start }, values.maxOf { it.end }) }
        .sortedBy { it.second }

    fun at(positionMs: Long): TimelineFrame {
        val seconds = positionMs.coerceAtLeast(0) / 1000.0
        val chord = chords.lastOrNull { it.start <= seconds && seconds < it.end }
        val activeWords = words.filter { it.start <= seconds && seconds < it.end }
        // With no active word, for example between two words of one line, the line whose span
        // covers the time is used.
        val currentLine = activeWords.firstNotNullOfOrNull { it.lineIndex }
            ?: lines.lastOrNull { it.second <= seconds && seconds < it.third }?.first
        return TimelineFrame(chord, activeWords, currentLine, chords.firstOrNull { it.start > seconds })
    }
}
