/*
 * Finds, for an mp3 or cdg file, the sibling with the opposite extension whose lowercased,
 * NFC-normalised stem matches. It returns that sibling's index, or null for other extensions.
 */
package com.lorviria.android.core

import java.text.Normalizer

object CompanionNames {
    /**
     * A name without a dot yields an empty extension.
     */
    fun extension(name: String) = name.substringAfterLast('.', "").lowercase()

    fun stem(name: String) =
        Normalizer.normalize(name.substringBeforeLast('.'), Normalizer.Form.NFC).lowercase()

    fun companionIndex(selected: String, siblings: List<String>): Int? {
        val companionExtension = when (extension(selected)) {
            "mp3" -> "cdg"
            "cdg" -> "mp3"
            else -> return null
        }
        val matches = siblings.indices.filter {
            extension(siblings[it]) == companionExtension && stem(siblings[it]) == stem(selected)
        }
        // Two or more matches throw IllegalArgumentException, so singleOrNull below returns null
        // only when nothing matched.
        require(matches.size <= 1) {
            "Plusieurs fichiers compagnons portent ce nom dans le dossier. Renommez les doublons."
        }
        return matches.singleOrNull()
    }
}
