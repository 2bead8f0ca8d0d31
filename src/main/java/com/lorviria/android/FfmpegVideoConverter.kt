package com.lorviria.android

import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.ReturnCode
import com.lorviria.android.core.VideoConverter
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Convertit [source] (n'importe quel conteneur lu par FFmpeg, typiquement un AVI)
 * en une vidéo dans un conteneur MP4 écrite dans [output]. La piste vidéo est
 * d'abord copiée telle quelle ; si cette copie échoue ou si le résultat n'est pas
 * du H.264 décodable par l'appareil, la vidéo est réencodée en MPEG-4.
 *
 * L'exécution est synchrone : elle bloque le thread appelant jusqu'à la fin de la
 * conversion. Elle doit donc être appelée depuis un thread d'arrière-plan.
 */
class FfmpegVideoConverter(private val diagnosticFile: File? = null) : VideoConverter {
    @Throws(InterruptedException::class)
    override fun convert(source: File, output: File) {
        val diagnostics = StringBuilder()
        // The first attempt copies the video stream unchanged. Both attempts append their log tail
        // to the diagnostics.
        val copied = run("copie", copyArguments(source, output), diagnostics)
        // The copied file is kept only when FFmpeg succeeded and the device can decode it as
        // H.264. Otherwise the partial output is deleted before re-encoding into the same path.
        if (!copied || !decodableAvc(output)) {
            output.delete()
            if (!run("réencodage", encodeArguments(source, output), diagnostics)) {
                // Only the last 16,000 characters are saved, and a failed write is ignored so the
                // exception below is still thrown.
                runCatching { diagnosticFile?.writeText(diagnostics.toString().takeLast(16_000)) }
                // At most three lines containing an error keyword form the message. Without any,
                // the last 400 characters are used, and the message is capped at 500.
                val error = diagnostics.lineSequence()
                    .filter { line -> listOf("error", "failed", "invalid", "unsupported", "unable", "no space").any { line.contains(it, ignoreCase = true) } }
                    .take(3).joinToString(" ")
                throw IllegalStateException("AVI — conversion impossible : ${error.ifBlank { diagnostics.takeLast(400).toString() }.take(500)}")
            }
        }
        runCatching { diagnosticFile?.writeText(diagnostics.toString().takeLast(16_000)) }
    }

    /**
     * "0:a:0?" makes the first audio track optional, so sources without sound still convert. Audio
     * is always re-encoded to AAC.
     */
    private fun copyArguments(input: File, output: File) = arrayOf(
        "-hide_banner", "-nostdin", "-y", "-fflags", "+genpts", "-i", input.absolutePath,
        "-map", "0:v:0", "-map", "0:a:0?", "-c:v", "copy", "-c:a", "aac", "-b:a", "192k",
        "-movflags", "+faststart", output.absolutePath
    )

    // Vérifie que la première piste vidéo du fichier est du H.264 et qu'un décodeur
    // MediaCodec de l'appareil sait la lire ; toute erreur vaut « non décodable ».
    private fun decodableAvc(file: File) = runCatching {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.absolutePath)
            val format = (0 until extractor.trackCount).map(extractor::getTrackFormat)
                .firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
            format != null && format.getString(MediaFormat.KEY_MIME) == "video/avc" &&
                MediaCodecList(MediaCodecList.REGULAR_CODECS)
                    .findDecoderForFormat(format) != null
        } finally { extractor.release() }
    }.getOrDefault(false)

    /**
     * Dimensions are rounded down to even values, e.g. 641x481 becomes 640x480.
     */
    private fun encodeArguments(input: File, output: File) = arrayOf(
        "-hide_banner", "-nostdin", "-y", "-fflags", "+genpts", "-i", input.absolutePath,
        "-map", "0:v:0", "-map", "0:a:0?", "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2,format=yuv420p",
        "-c:v",
        "mpeg4", "-profile:v", "0", "-bf", "0", "-q:v", "3", "-g", "30", "-threads", "0", "-c:a", "aac", "-b:a", "192k",
        "-movflags", "+faststart", output.absolutePath
    )

    @Throws(InterruptedException::class)
    private fun run(step: String, arguments: Array<String>, log: StringBuilder): Boolean {
        val latch = CountDownLatch(1)
        val session = FFmpegKit.executeWithArgumentsAsync(arguments) { latch.countDown() }
        try {
            latch.await()
        } catch (cause: InterruptedException) {
            // After cancelling, keep waiting for the completion callback so FFmpeg has stopped
            // before returning. Later interrupts are swallowed, then the flag is restored.
            FFmpegKit.cancel(session.sessionId)
            var released = false
            while (!released) {
                try {
                    latch.await()
                    released = true
                } catch (_: InterruptedException) {
                }
            }
            Thread.currentThread().interrupt()
            throw cause
        }
        // Seule la fin du journal de chaque étape est conservée.
        log.append("\n--- AVI $step : code=${session.returnCode}\n")
            .append(session.allLogsAsString.orEmpty().takeLast(8_000))
        return ReturnCode.isSuccess(session.returnCode)
    }
}
