/* Part of the ffmpeg-kit stand-in (see FFmpegKit.kt). */
package com.arthenica.ffmpegkit

fun interface FFmpegSessionCompleteCallback {
    fun apply(session: FFmpegSession)
}
