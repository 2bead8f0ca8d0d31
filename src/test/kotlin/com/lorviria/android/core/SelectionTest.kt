/*
 * Checks how MediaSelection.resolve turns a list of picked file names into the index of the media
 * file, an optional CDG index and a KJA flag, and the French message thrown when a pick is
 * refused. It also checks how CompanionNames.companionIndex finds the CDG or MP3 that matches a
 * file within a listing. In both, names match regardless of letter case and of how accents are
 * encoded.
 */
package com.lorviria.android.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class SelectionTest {
    /**
     * Returns the message of the RuntimeException that resolve throws for these names.
     */
    private fun refusal(vararg names: String) = assertThrows(RuntimeException::class.java) { MediaSelection.resolve(names.toList()) }.message

    @Test
    fun mediaSelectionAcceptsOneMediaOrAMatchingPair() {
        assertEquals(MediaSelection(0, isKja = true), MediaSelection.resolve(listOf("Song.KJA")))
        listOf("a.mp4", "a.AVI", "a.mp3").forEach { assertEquals(MediaSelection(0), MediaSelection.resolve(listOf(it))) }
        // The precomposed "é" and the "e" plus combining accent form the same name, so the pair is
        // accepted, and mediaIndex points at the MP3 whatever its position.
        assertEquals(MediaSelection(mediaIndex = 1, cdgIndex = 0), MediaSelection.resolve(listOf("Café.cdg", "cafe\u0301.MP3")))
        assertEquals(MediaSelection(mediaIndex = 0, cdgIndex = 1), MediaSelection.resolve(listOf("a.mp3", "A.cdg")))
        assertEquals("Sélectionnez ensemble le MP3 et le CDG portant le même nom (appui long dans le sélecteur).", refusal("a.cdg"))
        assertEquals("Format accepté : .kja, MP4, AVI, MP3 ou MP3 + CDG.", refusal("readme"))
        assertEquals("Pour un karaoké CDG, sélectionnez un MP3 et un CDG.", refusal("a.mp3", "a.mp3"))
        assertEquals("Le MP3 et le CDG doivent porter le même nom.", refusal("a.mp3", "b.cdg"))
        // Three names are refused even though two of them form a valid pair.
        assertEquals("Choisissez un fichier .kja, MP4, AVI, MP3, ou les deux fichiers MP3 + CDG.", refusal("a.mp3", "a.cdg", "b.mp3"))
    }

    @Test
    fun companionNamesPairAnMp3WithItsCdg() {
        // The ".txt" at index 1 has the same base name but the wrong extension, so the match is
        // the CDG at index 2.
        assertEquals(2, CompanionNames.companionIndex("Été.mp3", listOf("Été.mp3", "e\u0301te\u0301.txt", "E\u0301TÉ.CDG")))
        assertEquals(0, CompanionNames.companionIndex("a.cdg", listOf("a.mp3", "a.cdg")))
        assertNull(CompanionNames.companionIndex("a.mp3", listOf("a.mp3", "b.cdg")))
        assertNull(CompanionNames.companionIndex("a.mp4", listOf("a.cdg")))
        // Two CDGs that differ only in case both match, and the ambiguity throws.
        assertThrows(IllegalArgumentException::class.java) { CompanionNames.companionIndex("a.mp3", listOf("a.cdg", "A.cdg")) }
    }
}
