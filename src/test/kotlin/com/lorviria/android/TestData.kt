/* Test files made in code: silent MP3 frames, CD+G packets, ZIP archives, .kja projects, and videos from ffmpeg. */
package com.lorviria.android

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object TestData {
    const val META = """{"format_version":2,"title":"Titre","artist":"Artiste","key":"Am","audio_filename":"audio.mp3"}"""
    const val SYNC = """{"chords":[{"start":0,"end":1,"chord":"Am"},{"start":1,"end":2.5,"chord":"F"}],
        "lyrics_lines":{"lines":["un deux","trois"]},
        "lyrics_words":{"words":[{"word":"un","start":0,"end":0.5},{"word":"deux","start":0.5,"end":1},{"word":"trois","start":1,"end":2.5}]}}"""

    /**
     * [frames] silent MPEG-1 layer III frames, mono, 128 kb/s at 44.1 kHz (26 ms each), the first an
     * "Info" frame that gives the count, as encoders write it.
     */
    fun mp3(frames: Int = 120) = ByteArray(417 * frames).also { bytes ->
        for (frame in 0 until frames) byteArrayOf(-1, -5, -112, -60).copyInto(bytes, frame * 417)
        ("Info".toByteArray() + byteArrayOf(0, 0, 0, 1, 0, 0, 0, (frames - 1).toByte())).copyInto(bytes, 21)
    }

    /** One CD+G packet: [instruction] with its data fields. */
    fun packet(instruction: Int, vararg fields: Int) = ByteArray(24).also { bytes ->
        bytes[0] = 9
        bytes[1] = instruction.toByte()
        fields.forEachIndexed { index, value -> bytes[4 + index] = value.toByte() }
    }

    /** A tile of colour 1 at ([row], [column]), every pixel set. */
    fun tile(row: Int, column: Int) = packet(6, 0, 1, row, column, *IntArray(12) { 63 })

    /** Palette (white as colour 1), then [tiles] at 0.5 s intervals, padded to [seconds]. */
    fun cdg(seconds: Int = 3, tiles: Int = 4): ByteArray {
        val packets = MutableList(seconds * 300) { ByteArray(24) }
        packets[0] = packet(30, 0, 0, 63, 63)
        for (index in 0 until tiles) packets[150 * (index + 1)] = tile(2, 2 + index)
        return packets.reduce(ByteArray::plus)
    }

    fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            entries.forEach { (name, data) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(data)
            }
        }
    }.toByteArray()

    fun kja(meta: String = META, sync: String = SYNC, vararg more: Pair<String, ByteArray>) =
        zip("meta.json" to meta.toByteArray(), "sync.kja.json" to sync.toByteArray(), "audio.mp3" to mp3(), *more)

    fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** A one-second test video made by Debian's ffmpeg, in the container that [file]'s name gives. */
    fun video(file: File): File {
        val codec = if (file.extension == "avi") listOf("-c:v", "mpeg4", "-c:a", "pcm_s16le") else listOf("-c:v", "mpeg4", "-c:a", "aac")
        val command = listOf("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10",
            "-f", "lavfi", "-i", "sine=duration=1") + codec + file.path
        check(ProcessBuilder(command).inheritIO().start().waitFor() == 0)
        return file
    }
}
