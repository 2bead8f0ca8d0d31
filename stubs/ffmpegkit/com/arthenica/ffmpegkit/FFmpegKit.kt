/*
 * Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no package registry serves. It holds only
 * the members that FfmpegVideoConverter and FfmpegCdgConverter call, and runs Debian's `ffmpeg`
 * program (package ffmpeg) with the given arguments instead of the embedded native library.
 */
package com.arthenica.ffmpegkit

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

object FFmpegKit {
    private val ids = AtomicLong()
    private val processes = ConcurrentHashMap<Long, Process>()

    /**
     * Starts `ffmpeg` with [arguments] and returns at once; [callback] runs on the session's own
     * thread when the program has ended, with its exit code and its whole output as the log. A
     * program that cannot be started ends the session without a return code.
     */
    fun executeWithArgumentsAsync(arguments: Array<String>, callback: FFmpegSessionCompleteCallback): FFmpegSession {
        val session = FFmpegSession(ids.incrementAndGet())
        // Started before returning, so that a cancel right after this call finds the process.
        val started = runCatching { ProcessBuilder(listOf("ffmpeg") + arguments).redirectErrorStream(true).start() }
        started.onSuccess { processes[session.sessionId] = it }
        thread(name = "ffmpeg-${session.sessionId}", isDaemon = true) {
            try {
                val process = started.getOrThrow()
                val log = process.inputStream.bufferedReader().readText()
                session.complete(ReturnCode(process.waitFor()), log, null)
            } catch (failure: Exception) {
                session.complete(null, null, failure.stackTraceToString())
            } finally {
                processes.remove(session.sessionId)
                callback.apply(session)
            }
        }
        return session
    }

    /** Ends the session's `ffmpeg` process; its callback still runs once the process has exited. */
    fun cancel(sessionId: Long) {
        processes[sessionId]?.destroy()
    }
}
