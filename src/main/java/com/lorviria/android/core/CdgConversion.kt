/*
 * Builds the fixed FFmpeg argument list that turns a graphics file and an audio file into an MP4
 * with nearest-neighbour 300x216 frames at 25 fps.
 */
package com.lorviria.android.core

import java.io.File

/** Arguments FFmpeg fixes pour convertir une paire CDG + audio en MP4. */
object CdgConversion {
    const val VERSION = 2

    fun arguments(audio: File, graphics: File, output: File): Array<String> = arrayOf(
        "-hide_banner",
        "-nostdin",
        "-y",
        "-i", graphics.absolutePath,
        "-i", audio.absolutePath,
        "-map", "0:v:0",
        "-map", "1:a:0",
        "-vf", "fps=25,scale=300:216:flags=neighbor,format=yuv420p",
        "-c:v", "mpeg4",
        "-profile:v", "0",
        "-level:v", "3",
        "-bf", "0",
        "-q:v", "2",
        "-g", "25",
        "-threads", "2",
        "-c:a", "aac",
        "-b:a", "192k",
        "-movflags", "+faststart",
        output.absolutePath,
    )
}
