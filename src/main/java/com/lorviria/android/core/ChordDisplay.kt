package com.lorviria.android.core

/** Affichage des accords transposés : lecture (pitch+capo) ou transposition directe (pitch seul). */
object ChordDisplay {
    private val notes = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
    private val roots = Regex("^([A-G])([#b]?)(.*)$")

    /** Lecture : racine d'abord soustraite du capo, puis déplacée pour atteindre le pitch. */
    fun forPlayback(chord: Chord?, pitch: Int, capo: Int): String {
        val label = chord?.label ?: return "—"
        if (label in setOf("N", "NC", "N.C.", "")) return "—"
        return transpose(label, pitch - capo)
    }

    /** La racine est déplacée directement de `semitones` demi-tons, sans capo. */
    fun transpose(label: String, semitones: Int): String {
        // Whole-octave shifts return the label unchanged, so flats keep their spelling.
        if (label in setOf("N", "N.C.", "NC", "") || semitones % 12 == 0) return label
        // Both sides of a slash chord shift separately; parts not matching the root pattern stay
        // unchanged.
        return label.split('/').joinToString("/") { part ->
            val match = roots.matchEntire(part) ?: return@joinToString part
            val (letter, accidental, suffix) = match.destructured
            val base = notes.indexOf(letter) + when (accidental) { "#" -> 1; "b" -> -1; else -> 0 }
            // Results are always sharps: "Bb" up 2 gives base 10, 12 mod 12, "C"; floorMod wraps
            // "Cb" (-1) to "B".
            notes[Math.floorMod(base + semitones, 12)] + suffix
        }
    }
}
