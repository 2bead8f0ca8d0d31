/*
 * Decodes CD+G graphics packets into ARGB frames for a playback position. The factory methods read
 * and validate the bytes through inspect and copy them. index() then applies every packet once to
 * store evenly spaced state snapshots, at most 128, and rewinds to packet 0. frameAt maps
 * milliseconds to a packet count at 300 packets per second, restores the nearest snapshot when
 * seeking backwards or far forward, and decodes the gap. It re-renders the visible window only
 * when revision has changed since the last render. Long loops poll the thread's interrupt flag and
 * abort with InterruptedException.
 */
package com.lorviria.android.core

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

class CdgDecoder private constructor(private val data: ByteArray) {
    /**
     * A 300x216 canvas of 4-bit palette indices, one per byte; the visible 288x192 frame is a
     * window into it, shifted by the scroll offsets.
     */
    private val pixels = ByteArray(PIXEL_WIDTH * PIXEL_HEIGHT)
    /**
     * Receives a copy of pixels before a scroll, so the shift reads unmodified source pixels.
     */
    private val scratch = ByteArray(PIXEL_WIDTH * PIXEL_HEIGHT)
    /**
     * Sixteen ARGB entries that stay opaque black until a colour-table packet loads them.
     */
    private val palette = IntArray(16) { opaque }
    /**
     * Palette index rendered as fully transparent; -1 means none.
     */
    private var transparent = -1
    /**
     * Fine scroll offsets, 0..5 horizontally and 0..11 vertically, added to the render window
     * origin.
     */
    private var horizontal = 0
    private var vertical = 0
    private val packetCount = data.size / 24
    // Nombre de paquets entre deux instantanés d'état conservés pour la recherche.
    private val interval = maxOf(1500, (packetCount + 126) / 127)
    /**
     * Snapshot k holds the state after exactly k*interval packets. interval is
     * ceil(packetCount/127) but at least 1500, so 300000 packets give interval 2363 and 127
     * snapshots, and there are never more than 128.
     */
    private val snapshots = mutableListOf<Snapshot>()
    /**
     * Count of packets already applied, which is also the index of the next packet to decode.
     */
    private var packet = 0
    /**
     * Bumped on every state change, so frameAt can reuse the last rendered array while it stays
     * equal.
     */
    private var revision = 0L
    private var renderedRevision = -1L
    private var rendered = IntArray(WIDTH * HEIGHT)

    private fun snapshot() = Snapshot(packet, pixels.copyOf(), palette.copyOf(), horizontal, vertical, transparent)

    /**
     * Copies the snapshot into the live buffers so the snapshot remains reusable, and bumps
     * revision to force a re-render.
     */
    private fun restore(saved: Snapshot) {
        saved.pixels.copyInto(pixels)
        saved.palette.copyInto(palette)
        horizontal = saved.horizontal
        vertical = saved.vertical
        transparent = saved.transparent
        packet = saved.packet
        revision++
    }

    /**
     * Records a snapshot each time packet reaches a multiple of interval, then rewinds to packet 0
     * so playback starts from the initial state.
     */
    private fun index() {
        snapshots += snapshot()
        while (packet < packetCount) {
            // Polling every 256 packets keeps long scans cancellable.
            if (packet % 256 == 0) interrupted()
            decode(packet++)
            if (packet % interval == 0) snapshots += snapshot()
        }
        restore(snapshots.first())
    }

    /**
     * Positions map at 300 packets per second: 1000 ms gives target 301, meaning packets 0..300
     * are applied. Negative positions clamp to 0, and anything past the end applies all packets.
     */
    fun frameAt(positionMs: Long): CdgImage {
        val position = positionMs.coerceAtLeast(0)
        val target = if (position >= packetCount * 1000L / 300L + 1L) packetCount else {
            (position * 300L / 1000L + 1L).toInt().coerceAtMost(packetCount)
        }
        // target/interval picks the latest snapshot at or before target, clamped to the last one.
        val saved = snapshots[minOf(target / interval, snapshots.lastIndex)]
        // Restores only when going backwards or when the snapshot lies ahead of the current
        // packet, so short forward steps keep decoding incrementally.
        if (target < packet || saved.packet > packet) restore(saved)
        while (packet < target) {
            if (packet % 256 == 0) interrupted()
            decode(packet++)
        }
        // A fresh array is built instead of overwriting rendered, so images returned earlier keep
        // their pixels.
        if (renderedRevision != revision) {
            val current = IntArray(WIDTH * HEIGHT)
            for (y in 0 until HEIGHT) for (x in 0 until WIDTH) {
                // The window starts at (6+horizontal, 12+vertical). The maximum offsets 5 and 11
                // keep indices within bounds: 287+6+5=298 is below 300 and 191+12+11=214 is below
                // 216.
                val index = pixels[(y + 12 + vertical) * PIXEL_WIDTH + x + 6 + horizontal].toInt() and 15
                current[y * WIDTH + x] = if (index == transparent) 0 else palette[index]
            }
            rendered = current
            renderedRevision = revision
        }
        return CdgImage(position, rendered)
    }

    /**
     * Data bytes start at offset 4 of each 24-byte packet; only their low 6 bits are used.
     */
    private fun field(base: Int, offset: Int) = data[base + 4 + offset].toInt() and 63

    /**
     * Packets whose command is not 9, unknown instructions and rejected packets return without
     * touching revision.
     */
    private fun decode(index: Int) {
        val base = index * 24
        if ((data[base].toInt() and 63) != 9) return
        when (data[base + 1].toInt() and 63) {
            // Fills the whole canvas, borders included, with the colour in data byte 0, but skips
            // the fill when data byte 1's low nibble is nonzero.
            1 -> {
                if ((field(base, 1) and 15) != 0) return
                pixels.fill((field(base, 0) and 15).toByte())
            }
            // Paints only the 6-pixel left and right margins and the 12-pixel top and bottom
            // margins.
            2 -> for (y in 0 until PIXEL_HEIGHT) for (x in 0 until PIXEL_WIDTH) {
                if (y < 12 || y >= PIXEL_HEIGHT - 12 || x < 6 || x >= PIXEL_WIDTH - 6) {
                    pixels[y * PIXEL_WIDTH + x] = (field(base, 0) and 15).toByte()
                }
            }
            // 20 shifts and fills vacated pixels with the colour in data byte 0, while 24 shifts
            // with wraparound; both also set the fine offsets from the low bits.
            20, 24 -> {
                horizontal = (field(base, 1) and 7).coerceAtMost(5)
                vertical = (field(base, 2) and 15).coerceAtMost(11)
                // Bits 4-5 select a one-tile step: 1 moves content right or down, 2 moves it left
                // or up, and any other value means no move.
                val dx = when (field(base, 1) shr 4) {
                    1 -> 6
                    2 -> -6
                    else -> 0
                }
                val dy = when (field(base, 2) shr 4) {
                    1 -> 12
                    2 -> -12
                    else -> 0
                }
                if (dx != 0 || dy != 0) {
                    pixels.copyInto(scratch)
                    for (y in 0 until PIXEL_HEIGHT) for (x in 0 until PIXEL_WIDTH) pixels[y * PIXEL_WIDTH + x] = if (
                        instruction(index) == 24
                    ) {
                        // Wraps around: with dx=6, columns 0..5 take source columns 294..299.
                        scratch[((y - dy + PIXEL_HEIGHT) % PIXEL_HEIGHT) * PIXEL_WIDTH + ((x - dx + PIXEL_WIDTH) % PIXEL_WIDTH)]
                    } else {
                        val sourceX = x - dx
                        val sourceY = y - dy
                        // Without wraparound, with dx=6, columns 0..5 have no source and take the
                        // fill colour.
                        if (sourceX in 0 until PIXEL_WIDTH && sourceY in 0 until PIXEL_HEIGHT) {
                            scratch[sourceY * PIXEL_WIDTH + sourceX]
                        } else {
                            (field(base, 0) and 15).toByte()
                        }
                    }
                }
            }
            28 -> transparent = field(base, 0) and 15
            6, 38 -> {
                // Cells are 6x12 pixels, and 18 rows by 50 columns cover the canvas exactly, so
                // larger coordinates are dropped.
                val row = field(base, 2) and 31
                val column = field(base, 3)
                if (row >= 18 || column >= PIXEL_WIDTH / 6) return
                for (y in 0 until 12) for (x in 0 until 6) {
                    // Bit 5 of data bytes 4..15 is the leftmost pixel of each tile row; set bits
                    // take the colour in data byte 1 and clear bits the colour in data byte 0.
                    val pixel = if ((field(base, 4 + y) and (32 shr x)) == 0) 0 else 1
                    val color = field(base, pixel) and 15
                    pixels[(row * 12 + y) * PIXEL_WIDTH + column * 6 + x] = if (
                        instruction(index) == 38
                    ) {
                        // XOR keeps the result 4-bit, so 5 xor 3 gives 6.
                        color xor pixels[(row * 12 + y) * PIXEL_WIDTH + column * 6 + x].toInt()
                    } else {
                        color
                    }.toByte()
                }
            }
            30, 31 -> for (color in 0 until 8) {
                // Two 6-bit fields form a 12-bit RGB value, and multiplying by 17 scales 0..15 to
                // 0..255. For example, fields 60 and 15 give 0xF0F, which is 255,0,255.
                val value = (field(base, color * 2) shl 6) or field(base, color * 2 + 1)
                val red = ((value shr 8) and 15) * 17
                val green = ((value shr 4) and 15) * 17
                val blue = (value and 15) * 17
                // 30 loads palette entries 0..7 and 31 loads entries 8..15.
                val target = (if (instruction(index) == 30) 0 else 8) + color
                palette[target] = opaque or (red shl 16) or (green shl 8) or blue
            }
            else -> return
        }
        revision++
    }

    private fun instruction(index: Int) = data[index * 24 + 1].toInt() and 63

    /**
     * Holds decoder state at a packet boundary, with arrays copied by snapshot().
     */
    private data class Snapshot(
        val packet: Int,
        val pixels: ByteArray,
        val palette: IntArray,
        val horizontal: Int,
        val vertical: Int,
        val transparent: Int,
    )

    companion object {
        const val WIDTH = 288
        const val HEIGHT = 192
        const val MAX_BYTES = 32 * 1024 * 1024
        private const val PIXEL_WIDTH = 300
        private const val PIXEL_HEIGHT = 216
        private const val opaque = 0xFF000000.toInt()

        // Instructions graphiques reconnues par le décodeur.
        private val instructions = setOf(1, 2, 6, 20, 24, 28, 30, 31, 38)

        /**
         * Reads the file in chunks of up to 64 KiB and checks for interruption per chunk. It fails
         * if a read returns nothing before the expected size or if data remains after it.
         */
        private fun read(file: File): ByteArray {
            require(file.isFile && file.length() in 24L..MAX_BYTES.toLong()) {
                "CDG absent, trop court ou supérieur à 32 Mo."
            }
            val size = file.length().toInt()
            val bytes = ByteArray(size)
            FileInputStream(file).use { stream ->
                var offset = 0
                while (offset < size) {
                    interrupted()
                    val read = stream.read(bytes, offset, minOf(65536, size - offset))
                    require(read > 0) { "CDG tronqué pendant la lecture." }
                    offset += read
                }
                require(stream.read() == -1) { "Le CDG a changé pendant la lecture." }
            }
            return bytes
        }

        fun inspect(file: File): CdgInspection = inspect(read(file))

        /**
         * Counts packets with command 9 and a known instruction, drops tile packets that decode
         * would reject, and fails if none remain. It returns the lower-case hex SHA-256 of all
         * bytes, including any trailing partial packet, along with warnings.
         */
        fun inspect(bytes: ByteArray): CdgInspection {
            require(bytes.size in 24..MAX_BYTES) { "CDG vide, incomplet ou trop volumineux." }
            val count = bytes.size / 24
            var usable = 0
            var outOfBounds = 0
            for (packet in 0 until count) {
                if (packet % 1024 == 0) interrupted()
                val base = packet * 24
                if ((bytes[base].toInt() and 63) != 9) continue
                val command = bytes[base + 1].toInt() and 63
                if (command !in instructions) continue
                if (command == 6 || command == 38) {
                    // Bytes 6 and 7 are data bytes 2 and 3, the row and column that decode checks
                    // against the same limits.
                    if ((bytes[base + 6].toInt() and 31) >= 18) {
                        outOfBounds++
                        continue
                    }
                    if ((bytes[base + 7].toInt() and 63) >= 50) {
                        outOfBounds++
                        continue
                    }
                }
                usable++
            }
            require(usable > 0) { "CDG endommagé : aucune commande graphique exploitable." }
            val warnings = buildList {
                if (bytes.size % 24 != 0) {
                    add("CDG : paquet final incomplet ignoré (${bytes.size % 24} octets).")
                }
                if (outOfBounds > 0) {
                    add("CDG : $outOfBounds tuile(s) hors limites ignorée(s).")
                }
            }
            val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            return CdgInspection(hash, warnings)
        }

        fun load(file: File): CdgDecoder = fromBytes(read(file))

        /**
         * inspect only rejects unusable input, and its result is discarded. The bytes are copied
         * so later changes by the caller cannot alter decoding.
         */
        fun fromBytes(bytes: ByteArray): CdgDecoder {
            inspect(bytes)
            return CdgDecoder(bytes.copyOf()).apply { index() }
        }

        /**
         * isInterrupted leaves the flag set, so callers still see the interruption after catching
         * the exception.
         */
        private fun interrupted() {
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedException("Décodage CDG interrompu.")
            }
        }
    }
}
