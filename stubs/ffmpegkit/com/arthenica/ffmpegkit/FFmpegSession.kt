/* Part of the ffmpeg-kit stand-in (see FFmpegKit.kt): one run of the `ffmpeg` program. */
package com.arthenica.ffmpegkit

class FFmpegSession internal constructor(val sessionId: Long) {
    @Volatile
    var returnCode: ReturnCode? = null
        private set

    @Volatile
    var allLogsAsString: String? = null
        private set

    @Volatile
    var failStackTrace: String? = null
        private set

    internal fun complete(code: ReturnCode?, log: String?, failure: String?) {
        returnCode = code
        allLogsAsString = log
        failStackTrace = failure
    }
}
