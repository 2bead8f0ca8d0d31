/* Part of the ffmpeg-kit stand-in (see FFmpegKit.kt): the exit code of the `ffmpeg` program. */
package com.arthenica.ffmpegkit

class ReturnCode(val value: Int) {
    override fun toString() = value.toString()

    companion object {
        @JvmStatic
        fun isSuccess(returnCode: ReturnCode?) = returnCode?.value == 0
    }
}
