/*
 * Turns a .kja project, given as a metadata JSON text and a sync JSON text, into a KjaSong, or
 * throws KjaException if either text is malformed. parse reads the chords, lyric lines and timed
 * words, checks the hashes and the CDG/MP3 pairing, then passes the words through mapWords to tie
 * each one to a line and word position. It also collects French warnings for the caller. The
 * private JSONObject extensions read typed values and throw on a wrong type, and parse wraps any
 * other exception into KjaException.
 */
package com.lorviria.android.core

import org.json.JSONArray
import org.json.JSONObject

object KjaParser {
    fun parse(metaText: String, syncText: String): KjaSong = try {
        val meta = JSONObject(metaText)
        // format_version must be a JSON number equal to 2.0; an integer 2 passes because it is
        // compared as a double, while the string "2" fails.
        require((meta["format_version"] as? Number)?.toDouble() == 2.0) {
            "Version .kja non prise en charge : seul le format 2 est accepté."
        }
        val sync = JSONObject(syncText)
        val chords = sync.getJSONArray("chords").objects().map {
            val (start,end) = it.interval(); Chord(start,end,it.string("chord"))
        }
        // A missing or null lyrics_lines gives an empty list; every entry must be a JSON string,
        // otherwise require throws.
        val lyricLines = sync.nullableObject("lyrics_lines")?.getJSONArray("lines")?.let { array ->
            List(array.length()) { index ->
                val value = array[index]
                require(value is String)
                value
            }
        }.orEmpty()
        // Either lyrics_words or its words key may be null, and both cases give an empty word
        // list.
        val words = sync.nullableObject("lyrics_words")
            ?.let { if (it.isNull("words")) null else it.getJSONArray("words") }
            ?.objects()?.map {
                val (start,end) = it.interval()
                TimedWord(
                    text = it.string("word"),
                    start = start,
                    end = end,
                    lineIndex = it.index("_line_index"),
                    wordIndex = it.index("_word_index")
                )
            }.orEmpty()
        val audioHash = meta.optionalString("audio_hash")
        // When present, the hash must be exactly 64 hexadecimal characters.
        require(audioHash == null || audioHash.matches(Regex("[a-fA-F0-9]{64}"))) { "Empreinte du média invalide." }
        val cdgFilename = meta.optionalString("cdg_filename")
        val cdgHash = meta.optionalString("cdg_hash")
        // A cdg_hash is only accepted together with a cdg_filename and in the same 64-hex form.
        require(cdgHash == null || (cdgFilename != null && cdgHash.matches(Regex("[a-fA-F0-9]{64}")))) {
            "Empreinte CDG invalide."
        }
        // When cdg_filename is set, it must end in .cdg and audio_filename in .mp3, both ignoring
        // case; a missing audio_filename throws here.
        require(cdgFilename == null || cdgFilename.endsWith(".cdg", true) &&
                meta.string("audio_filename").endsWith(".mp3", true)) {
            "Un projet CDG doit contenir un MP3 original et un fichier .cdg."
        }
        val warnings = buildList {
            if (audioHash == null) add("Ce projet ne fournit pas d’empreinte de contrôle du média.")
            if (words.isEmpty() && lyricLines.isNotEmpty())
                add("Les paroles ne contiennent pas de mots horodatés.")
            // mapWords runs here only to detect unaligned words; KjaSong.words calls it again to
            // get the stored result.
            val aligned = mapWords(lyricLines,words)
            if (words.isNotEmpty() && aligned.any { it.lineIndex == null }) {
                add("Certains mots ne peuvent pas être associés au texte validé ; aucun calage n’a été inventé.")
            }
        }
        KjaSong(
            title = meta.optionalString("title").orEmpty().ifBlank { "Projet LorviRia" },
            artist = meta.optionalString("artist").orEmpty(),
            key = meta.optionalString("key").orEmpty(),
            audioFilename = meta.string("audio_filename"),
            audioHash = audioHash,
            coverFilename = meta.optionalString("cover_filename"),
            chords = chords,
            lines = lyricLines,
            words = mapWords(lyricLines,words),
            warnings = warnings,
            metaJson = metaText,
            syncJson = syncText,
            cdgFilename = cdgFilename,
            cdgHash = cdgHash
        )
    } catch (error: Exception) {
        // KjaException from the helpers is rethrown as is so its specific message is kept;
        // JSONException and the rest are wrapped.
        if (error is KjaException) throw error
        throw KjaException("Projet .kja invalide : ${error.message ?: "métadonnées incorrectes"}")
    }

    /**
     * Returns every input word in its original order, with lineIndex/wordIndex either kept, newly
     * assigned or cleared.
     */
    private fun mapWords(lines: List<String>, words: List<TimedWord>): List<TimedWord> {
        val lineTokens = lines.map { line -> Regex("\\S+").findAll(line).map { it.value }.toList() }
        // all() is true on an empty list, so no words leads straight to an empty result.
        val explicitIndices = words.all { it.lineIndex != null && it.wordIndex != null }
        if (explicitIndices) {
            return words.map { word ->
                val lineIndex = word.lineIndex
                val wordIndex = word.wordIndex
                // For example, lineIndex 3 with only two lines clears both indices for that one
                // word and leaves the others as they are.
                if (lineIndex == null || lineIndex !in lines.indices ||
                    wordIndex == null || wordIndex !in lineTokens[lineIndex].indices
                ) word.copy(lineIndex = null, wordIndex = null) else word
            }
        }
        // When some words have indices and others don't, every word loses its indices.
        if (words.any { it.lineIndex != null || it.wordIndex != null }) {
            return words.map { it.copy(lineIndex = null, wordIndex = null) }
        }
        // Without any indices, words are aligned in order only if they match the lyric tokens exactly.
        val sequentialTokens = words.map { it.text.trim() }
        // Lines "a b" and "c" give tokens [a, b, c]; the trimmed word texts must equal that list
        // exactly, order and count included.
        if (sequentialTokens != lineTokens.flatten()) {
            return words.map { it.copy(lineIndex = null, wordIndex = null) }
        }
        // The check above makes the word and token counts equal, so cursor never goes past the end
        // of words.
        var cursor = 0
        return buildList {
            lineTokens.forEachIndexed { lineIndex, tokens -> tokens.indices.forEach { wordIndex ->
                add(words[cursor].copy(lineIndex = lineIndex, wordIndex = wordIndex))
                cursor++
            } }
        }
    }
    private fun JSONObject.interval(): Pair<Double, Double> {
        val start = number("start")
        val end = number("end")
        // end must be strictly greater than start, so an interval of zero length is rejected.
        require(start.isFinite() && end.isFinite() && start >= 0.0 && end > start) {
            "Intervalle temporel incorrect (start/end)."
        }
        return start to end
    }
    /**
     * A missing key makes get throw JSONException, which parse wraps; a value that isn't a number
     * throws KjaException.
     */
    private fun JSONObject.number(key: String) = (get(key) as? Number)?.toDouble() ?: throw KjaException("Nombre attendu : $key")
    private fun JSONObject.string(key: String) = get(key) as? String ?: throw KjaException("Texte attendu : $key")
    /**
     * isNull is true both for a missing key and for an explicit JSON null.
     */
    private fun JSONObject.optionalString(key: String) = if (isNull(key)) null else string(key)
    private fun JSONObject.nullableObject(key: String) = if (isNull(key)) null else getJSONObject(key)
    private fun JSONObject.index(key: String): Int? {
        if (isNull(key)) return null
        val value = number(key)
        // Negative and fractional values such as 1.5 are rejected; 3.0 becomes 3.
        require(value.isFinite() && value >= 0.0 && value <= Int.MAX_VALUE && value % 1.0 == 0.0)
        return value.toInt()
    }
    /**
     * Every element must be a JSON object, or getJSONObject throws.
     */
    private fun JSONArray.objects() = List(length()) { getJSONObject(it) }
}
