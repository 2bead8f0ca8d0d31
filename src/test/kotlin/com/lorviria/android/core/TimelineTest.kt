/*
 * Checks Timeline.at, which maps a position in milliseconds to a TimelineFrame holding the current
 * chord, the words being sung, the line index and the next chord. It also checks how ChordDisplay
 * names and transposes chords.
 */
package com.lorviria.android.core

import org.junit.Assert.assertEquals
import org.junit.Test

class TimelineTest {
    private val song = KjaSong(
        "t", "", "", "a.mp3", null, null,
        chords = listOf(Chord(0.0, 4.0, "C"), Chord(1.0, 2.0, "G"), Chord(4.0, 5.0, "Am")),
        lines = listOf("un deux", "trois"),
        words = listOf(TimedWord("un", 0.0, 0.5, 0, 0), TimedWord("deux", 0.8, 1.0, 0, 1), TimedWord("trois", 2.0, 3.0, 1, 0)),
        warnings = emptyList(), metaJson = "", syncJson = "",
    )

    @Test
    fun theFrameHoldsTheChordsWordsAndLineAtAPosition() {
        val timeline = Timeline(song)
        assertEquals(TimelineFrame(Chord(0.0, 4.0, "C"), emptyList(), 0, Chord(1.0, 2.0, "G")), timeline.at(600))
        // G, which starts later, wins over the overlapping C; between "deux" (ends 1.0) and
        // "trois" (starts 2.0) no line is current.
        assertEquals(TimelineFrame(Chord(1.0, 2.0, "G"), emptyList(), null, Chord(4.0, 5.0, "Am")), timeline.at(1500))
        // A negative position already counts "un", which starts at 0.0.
        assertEquals(TimelineFrame(Chord(0.0, 4.0, "C"), listOf(song.words[0]), 0, Chord(1.0, 2.0, "G")), timeline.at(-20))
        // G has ended at 2.0 s, so C, which spans 0 to 4, is current again.
        assertEquals(Chord(0.0, 4.0, "C"), timeline.at(2000).chord)
        assertEquals(1, timeline.at(2000).lineIndex)
        // At 5.0 s, Am's end is excluded, so nothing remains.
        assertEquals(TimelineFrame(null, emptyList(), null, null), timeline.at(5000))
    }

    @Test
    fun chordsAreTransposedForPlaybackAndForTheKey() {
        assertEquals("—", ChordDisplay.forPlayback(null, 0, 0))
        assertEquals("—", ChordDisplay.forPlayback(Chord(0.0, 1.0, "N.C."), 3, 0))
        // The shift is the first number minus the second: Am with (0, 2) moves down two semitones,
        // and (5, 5) cancels out.
        assertEquals("Gm", ChordDisplay.forPlayback(Chord(0.0, 1.0, "Am"), 0, 2))
        assertEquals("Bbm7", ChordDisplay.forPlayback(Chord(0.0, 1.0, "Bbm7"), 5, 5))
        assertEquals("C", ChordDisplay.transpose("Bb", 2))
        // The root and the bass both move, and results are spelled with sharps: Cb is B, so one
        // semitone down gives A#; Db gives C.
        assertEquals("A#/C", ChordDisplay.transpose("Cb/Db", -1))
        // Thirteen semitones wrap to one, and the unknown bass "x" is kept as it is.
        assertEquals("D#m/x", ChordDisplay.transpose("Dm/x", 13))
        assertEquals("N.C.", ChordDisplay.transpose("N.C.", 1))
    }
}
