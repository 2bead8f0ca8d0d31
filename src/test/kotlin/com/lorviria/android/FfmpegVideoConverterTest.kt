package com.lorviria.android

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Through the FFmpeg stand-in, which runs Debian's ffmpeg. */
@RunWith(RobolectricTestRunner::class)
class FfmpegVideoConverterTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val diagnostic by lazy { File(folder.root, "diagnostic.txt") }

    private fun steps() = Regex("--- AVI (\\S+) : code=(\\d+)").findAll(diagnostic.readText()).map { it.groupValues[1] to (it.groupValues[2] == "0") }.toList()

    @Test
    fun aCopyThatTheDeviceCannotDecodeIsReencoded() {
        val output = File(folder.root, "out.mp4")
        FfmpegVideoConverter(diagnostic).convert(TestData.video(File(folder.root, "clip.avi")), output)
        assertEquals(listOf("copie" to true, "réencodage" to true), steps())
        assertTrue(output.length() > 0)
    }

    @Test
    fun aFailedConversionTellsWhy() {
        val source = File(folder.root, "bad.avi").apply { writeText("pas une vidéo") }
        val error = assertThrows(IllegalStateException::class.java) { FfmpegVideoConverter(diagnostic).convert(source, File(folder.root, "out.mp4")) }
        assertTrue(error.message, error.message!!.startsWith("AVI — conversion impossible : ") && error.message!!.contains("Invalid data"))
        assertEquals(listOf("copie" to false, "réencodage" to false), steps())
    }
}
