/*
 * Checks one or two picked file names and records which index holds the playable media, which
 * holds the CDG track, and whether it is a .kja song; any other combination throws with a
 * user-facing message.
 */
package com.lorviria.android.core

data class MediaSelection(val mediaIndex: Int, val cdgIndex: Int? = null, val isKja: Boolean = false) {
    companion object {
        fun resolve(names: List<String>): MediaSelection {
            require(names.size in 1..2) { "Choisissez un fichier .kja, MP4, AVI, MP3, ou les deux fichiers MP3 + CDG." }
            val extensions = names.map(CompanionNames::extension)
            if (names.size == 1) return when (extensions.single()) {
                "kja" -> MediaSelection(0, isKja = true)
                "mp4", "avi", "mp3" -> MediaSelection(0)
                "cdg" -> error("Sélectionnez ensemble le MP3 et le CDG portant le même nom (appui long dans le sélecteur).")
                else -> error("Format accepté : .kja, MP4, AVI, MP3 ou MP3 + CDG.")
            }
            // With exactly two names, set equality means there is one mp3 and one cdg, so a
            // repeated extension or an unrelated one is rejected.
            require(extensions.toSet() == setOf("mp3", "cdg")) { "Pour un karaoké CDG, sélectionnez un MP3 et un CDG." }
            require(CompanionNames.stem(names[0]) == CompanionNames.stem(names[1])) { "Le MP3 et le CDG doivent porter le même nom." }
            // [a.cdg, a.mp3] gives mediaIndex 1, cdgIndex 0.
            return MediaSelection(mediaIndex = extensions.indexOf("mp3"), cdgIndex = extensions.indexOf("cdg"))
        }
    }
}
