/*
 * Parses metadata and sync JSON strings with KjaParser and checks either the song it builds or the
 * KjaException it throws. The inputs are TestData's META and SYNC with small textual edits. words
 * rebuilds the lyrics_words list, and aligned reduces a parse to each word's line and word index
 * plus the warnings. The tests cover the format version, time intervals, word alignment, hashes,
 * CDG projects and the error messages.
 */
package com.lorviria.android.core

import com.lorviria.android.TestData.META
import com.lorviria.android.TestData.SYNC
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class KjaParserTest {
    /**
     * Sixty-four hex digits, the length of a SHA-256 written in hex.
     */
    private val hash = "ab".repeat(32)

    private fun rejects(message: String, meta: String = META, sync: String = SYNC) {
        val error = assertThrows(KjaException::class.java) { KjaParser.parse(meta, sync) }
        assertTrue(error.message, error.message!!.contains(message))
    }

    /**
     * Keeps SYNC's chords and lines and replaces its word list with the JSON objects given.
     */
    private fun words(vararg words: String) = SYNC.substringBefore("\"lyrics_words\"") + "\"lyrics_words\":{\"words\":[${words.joinToString(",")}]}}"

    private fun aligned(sync: String) = KjaParser.parse(META, sync).let { song -> song.words.map { it.lineIndex to it.wordIndex } to song.warnings }

    @Test
    fun onlyTheNumberTwoIsAcceptedAsFormatVersion() {
        // 2.0 counts as the number two, while the string "2" and the number 3 are refused.
        assertEquals("Titre", KjaParser.parse(META.replace(":2,", ":2.0,"), SYNC).title)
        rejects("seul le format 2", META.replace(":2,", ":\"2\","))
        rejects("seul le format 2", META.replace(":2,", ":3,"))
    }

    @Test
    fun intervalsMustBeFiniteForwardAndNumbers() {
        // An interval is refused when start equals end or start is negative, and an end given as a
        // string is refused by its type with its own message.
        rejects("Intervalle temporel incorrect", sync = SYNC.replace("\"start\":0,\"end\":1,", "\"start\":1,\"end\":1,"))
        rejects("Intervalle temporel incorrect", sync = SYNC.replace("\"start\":0,\"end\":1,", "\"start\":-1,\"end\":1,"))
        rejects("Nombre attendu : end", sync = SYNC.replace("\"start\":0,\"end\":1,", "\"start\":0,\"end\":\"1\","))
    }

    @Test
    fun wordsAlignExplicitlySequentiallyOrNotAtAll() {
        val sequential = listOf(0 to 0, 0 to 1, 1 to 0)
        assertEquals(sequential to listOf("Ce projet ne fournit pas d’empreinte de contrôle du média."), aligned(SYNC))
        assertEquals(listOf(0.0 to 0.5, 0.5 to 1.0, 1.0 to 2.5), KjaParser.parse(META, SYNC).words.map { it.start to it.end })
        val none = listOf<Pair<Int?, Int?>>(null to null, null to null)
        // Explicit indices stay, out of range ones are cleared; mixed indices clear all; unmatched texts align nothing.
        assertEquals(listOf(1 to 0, null to null), aligned(words(
            """{"word":"trois","start":0,"end":1,"_line_index":1,"_word_index":0}""",
            """{"word":"x","start":1,"end":2,"_line_index":1,"_word_index":1}""")).first)
        // One word with indices and one without count as mixed, so both words lose their indices.
        assertEquals(none, aligned(words(
            """{"word":"un","start":0,"end":1,"_line_index":0,"_word_index":0}""", """{"word":"deux","start":1,"end":2}""")).first)
        // Sequential matching fails at the second word, trois against deux, so no word aligns and
        // a warning is given.
        val (mismatched, warnings) = aligned(words("""{"word":"un","start":0,"end":1}""", """{"word":"trois","start":1,"end":2}"""))
        assertEquals(none, mismatched)
        assertTrue(warnings.any { it.startsWith("Certains mots ne peuvent pas être associés") })
        assertTrue(KjaParser.parse(META, words()).warnings.contains("Les paroles ne contiennent pas de mots horodatés."))
        // A fractional index fails the whole parse.
        rejects("Projet .kja invalide", sync = words("""{"word":"un","start":0,"end":1,"_line_index":0.5,"_word_index":0}"""))
    }

    @Test
    fun hashesMustBeSha256AndACdgHashNeedsACdg() {
        // An uppercase hash is accepted, and once a hash is given the missing-hash warning no
        // longer appears.
        val song = KjaParser.parse(META.replace("{", "{\"audio_hash\":\"${hash.uppercase()}\","), SYNC)
        assertEquals(emptyList<String>(), song.warnings)
        rejects("Empreinte du média invalide.", META.replace("{", "{\"audio_hash\":\"abc\","))
        // A cdg_hash without a cdg_filename is refused as an invalid CDG hash.
        rejects("Empreinte CDG invalide.", META.replace("{", "{\"cdg_hash\":\"$hash\","))
        rejects("Empreinte CDG invalide.", META.replace("{", "{\"cdg_filename\":\"a.cdg\",\"cdg_hash\":\"xyz\","))
    }

    @Test
    fun aCdgProjectNeedsACdgFileAndAnMp3() {
        // The CDG file name's extension is matched regardless of case.
        assertEquals("a.cdg", KjaParser.parse(META.replace("{", "{\"cdg_filename\":\"a.CDG\",\"cdg_hash\":\"$hash\","), SYNC).cdgFilename?.lowercase())
        rejects("Un projet CDG doit contenir", META.replace("{", "{\"cdg_filename\":\"a.txt\","))
        // A CDG project whose audio file is a WAV is refused.
        rejects("Un projet CDG doit contenir", META.replace("{", "{\"cdg_filename\":\"a.cdg\",").replace("audio.mp3", "audio.wav"))
    }

    @Test
    fun failuresLeaveAsKjaExceptionsWithTheirOwnMessage() {
        // Metadata that is not JSON is reported behind the "Projet .kja invalide : " prefix.
        rejects("Projet .kja invalide : ", "pas du JSON")
        val missing = assertThrows(KjaException::class.java) { KjaParser.parse(META.replace("\"audio.mp3\"", "5"), SYNC) }
        // A field of the wrong type reports its own message, without the prefix.
        assertEquals("Texte attendu : audio_filename", missing.message)
        // A blank title falls back to "Projet LorviRia".
        assertEquals("Projet LorviRia", KjaParser.parse(META.replace("\"Titre\"", "\" \""), SYNC).title)
    }
}
