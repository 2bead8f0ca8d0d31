/*
 * Gives every lyrics item index the same null content type.
 */
package com.lorviria.android

class LyricsItemContentType(private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
