/*
 * Decodes hand-built CD+G packet streams with CdgDecoder and reads single pixels from the final
 * frame or from a frame at a given time. Most tests go through last, which loads a fixed
 * three-colour palette first, and through at, which indexes the row-major pixel array of the
 * visible area. The last test checks the warnings inspect gives and the input it refuses.
 */
package com.lorviria.android.core

import com.lorviria.android.TestData.packet
import com.lorviria.android.TestData.tile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CdgDecoderTest {
    private val white = 0xFFFFFFFF.toInt()
    private val black = 0xFF000000.toInt()
    private val red = 0xFFFF0000.toInt()

    /** Palette: 0 black, 1 white, 2 red; then [packets]; the frame after all of them. */
    private fun last(vararg packets: ByteArray) = CdgDecoder.fromBytes((listOf(packet(30, 0, 0, 63, 63, 60, 0)) + packets).reduce(ByteArray::plus))
        .frameAt(Long.MAX_VALUE).pixels

    private fun IntArray.at(x: Int, y: Int) = this[y * CdgDecoder.WIDTH + x]

    @Test
    fun presetBorderAndScrollOffsetsPaintTheScreen() {
        assertEquals(white, last(packet(1, 1, 0)).at(100, 100))
        assertEquals(black, last(packet(1, 1, 3)).at(100, 100))
        // The border lies outside the visible area until the offsets shift the window onto it.
        assertEquals(black, last(packet(2, 2)).at(287, 191))
        // With the window shifted by the offsets packet, the same pixel now shows the border's
        // colour 2, red.
        assertEquals(red, last(packet(2, 2), packet(20, 0, 5, 11)).at(287, 191))
    }

    @Test
    fun tilesAreDrawnAndXoredInPlace() {
        // The value 32 in each of the twelve pixel rows sets only the tile's first pixel, and tile
        // row 1, column 1 lands on the visible area's top left corner.
        val leftmost = packet(6, 0, 1, 1, 1, *IntArray(12) { 32 })
        val drawn = last(leftmost)
        assertEquals(listOf(white, black), listOf(drawn.at(0, 0), drawn.at(1, 0)))
        // The XOR uses a full colour-1 tile: pixel 0 goes 1 xor 1 = 0, black, and pixel 1 goes 0
        // xor 1 = 1, white.
        val xored = last(leftmost, packet(38, 0, 1, 1, 1, *IntArray(12) { 63 }))
        assertEquals(listOf(black, white), listOf(xored.at(0, 0), xored.at(1, 0)))
        // Row 18 is out of bounds, so the tile is skipped and the corner stays black.
        assertEquals(black, last(tile(18, 1)).at(0, 0))
    }

    @Test
    fun scrollsMoveTheScreenFillingOrWrapping() {
        // In the first case the same tile is drawn again, which changes nothing and leaves (0,0)
        // black; in the second only the scroll packet can bring the tile's white to (0,0).
        assertEquals(listOf(black, white), listOf(tile(1, 2), packet(20, 2, 0x20, 0)).map { last(tile(1, 2), it).at(0, 0) })
        // Scrolled up with the window at its lowest: the top row comes back at the bottom, or the fill colour.
        assertEquals(listOf(red, white), listOf(20, 24).map { last(tile(0, 1), packet(it, 2, 0, 0x2B)).at(0, 191) })
    }

    @Test
    fun transparencyAndTheUpperPalette() {
        // After the transparency packet, the preset colour 1 reads as 0, fully transparent,
        // instead of white.
        assertEquals(0, last(packet(1, 1, 0), packet(28, 1)).at(10, 10))
        // Presetting with colour 8 reads the palette entry that the second palette packet wrote,
        // here opaque blue.
        assertEquals(0xFF0000FF.toInt(), last(packet(31, 0, 15), packet(1, 8, 0)).at(10, 10))
    }

    @Test
    fun framesAreTheSameWhateverTheOrderOfSeeks() {
        // 3000 packets are 10 s at the 300 packets per second that TestData.cdg uses, and a tile
        // every 100 packets keeps changing the screen for the whole stream.
        val packets = List(3000) { if (it == 0) packet(30, 0, 0, 63, 63) else if (it % 100 == 50) tile((it / 100) % 18, (it / 100) % 50) else ByteArray(24) }.reduce(ByteArray::plus)
        val decoder = CdgDecoder.fromBytes(packets)
        // Seeking late first and then back checks that a backward seek keeps none of the later
        // frame's pixels.
        val late = decoder.frameAt(9000).pixels
        val early = decoder.frameAt(1000).pixels
        assertArrayEquals(CdgDecoder.fromBytes(packets).frameAt(1000).pixels, early)
        assertArrayEquals(late, decoder.frameAt(9000).pixels)
        // This guards against both seeks returning the same frame.
        assertEquals(false, early.contentEquals(late))
    }

    @Test
    fun inspectWarnsAndRejects() {
        // Tiles at row 18 and at column 50 count as out of bounds, and the 5 trailing bytes are
        // shorter than one 24-byte packet.
        val warnings = CdgDecoder.inspect(tile(1, 1) + tile(18, 1) + tile(1, 50) + ByteArray(5)).warnings
        assertEquals(listOf("CDG : paquet final incomplet ignoré (5 octets).", "CDG : 2 tuile(s) hors limites ignorée(s)."), warnings)
        assertEquals("CDG endommagé : aucune commande graphique exploitable.",
            assertThrows(IllegalArgumentException::class.java) { CdgDecoder.inspect(packet(7) + tile(1, 60)) }.message)
        // 23 bytes do not make up even one whole packet.
        assertThrows(IllegalArgumentException::class.java) { CdgDecoder.inspect(ByteArray(23)) }
    }
}
