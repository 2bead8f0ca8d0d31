/*
 * Builds each lyrics item's key by passing its index and text to key.
 */
package com.lorviria.android

class LyricsItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
