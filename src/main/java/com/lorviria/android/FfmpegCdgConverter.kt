package com.lorviria.android

import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.lorviria.android.core.CdgConversion
import com.lorviria.android.core.CdgConverter
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Convertit un CD+G (audio + graphismes) via la bibliothèque FFmpeg embarquée.
 *
 * La conversion est lancée en async pour pouvoir l'annuler si le thread
 * appelant est interrompu.
 *
 * Si la bibliothèque native ne se charge pas, l'erreur est remontée avec
 * l'appareil et un extrait du message. Si un fichier de diagnostic est
 * fourni, chaque étape y est écrite (appareil, tailles des fichiers, fin du
 * journal FFmpeg).
 */
class FfmpegCdgConverter(private val diagnosticFile: File? = null) : CdgConverter {
    @Throws(InterruptedException::class)
    override fun convert(audio: File, graphics: File, output: File) {
        val device = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} " +
            "(API ${Build.VERSION.SDK_INT}), ${Build.SUPPORTED_ABIS.joinToString()}"
        record(diagnosticFile, device, audio, graphics, "Début conversion CDG")
        val done = CountDownLatch(1)
        val session = try {
            FFmpegKit.executeWithArgumentsAsync(
                CdgConversion.arguments(audio, graphics, output),
            ) { done.countDown() }
        } catch (error: LinkageError) {
            record(diagnosticFile, device, audio, graphics, "Chargement FFmpeg impossible : ${error.stackTraceToString()}")
            throw IllegalStateException(
                "CDG — chargement FFmpeg impossible sur $device : ${error.message.orEmpty().take(300)}",
                error,
            )
        }
        try {
            done.await()
        } catch (error: InterruptedException) {
            // Interrompu : on annule la session FFmpeg et on attend sa fin
            // avant de propager l'interruption.
            FFmpegKit.cancel(session.sessionId)
            var cancelled = false
            // The thread waits until FFmpeg's callback counts the latch down, so the caller never
            // returns while FFmpeg may still write the output. Further interrupts during this wait
            // are swallowed here.
            while (!cancelled) {
                try {
                    done.await()
                    cancelled = true
                } catch (_: InterruptedException) {
                }
            }
            // Catching the InterruptedException cleared the thread's interrupt flag, so it is set
            // again for callers that check it.
            Thread.currentThread().interrupt()
            throw error
        }

        val log = session.allLogsAsString.orEmpty()
        val code = session.returnCode
        val cause = session.failStackTrace.orEmpty()
        // Journal persisté avant le contrôle du code de retour, pour rester
        // lisible en cas d'échec.
        record(
            diagnosticFile, device, audio, graphics,
            "FFmpeg code=$code\n$cause\n${log.takeLast(16_000)}",
        )
        if (!ReturnCode.isSuccess(code)) {
            // The reason is the first three log lines holding a keyword, matched
            // case-insensitively. With none, it falls back to the fail stack trace, then to the
            // last 400 log characters.
            val reason = log.lineSequence()
                .filter { line ->
                    listOf("error", "failed", "invalid", "not found", "unsupported", "unable", "no space")
                        .any { keyword -> line.contains(keyword, ignoreCase = true) }
                }
                .take(3)
                .joinToString(" ")
                .ifBlank {
                    cause.ifBlank { log.takeLast(400) }
                }
            throw IllegalStateException(
                "CDG — conversion FFmpeg échouée (code $code) : ${reason.take(500)}",
            )
        }

        // Pistes produites et décodeur déclaré pour chacune, ajoutés au diagnostic.
        val mediaInspection = runCatching {
            // Inspection failures never fail the conversion. Only the exception message is
            // recorded.
            MediaExtractor().let { extractor ->
                try {
                    extractor.setDataSource(output.absolutePath)
                    (0 until extractor.trackCount).joinToString(separator = "\n") { track ->
                        val format = extractor.getTrackFormat(track)
                        // This gives null when no regular decoder is declared for the track
                        // format.
                        val decoder = MediaCodecList(MediaCodecList.REGULAR_CODECS)
                            .findDecoderForFormat(format)
                        "${format.getString(MediaFormat.KEY_MIME)} : $format ; décodeur déclaré=$decoder"
                    }
                } finally {
                    extractor.release()
                }
            }
        }
        val inspection = mediaInspection.exceptionOrNull()?.let { "Inspection du média : ${it.message}" }
            ?: mediaInspection.getOrDefault("")
        record(
            diagnosticFile, device, audio, graphics,
            "Conversion réussie\n$inspection\n${log.takeLast(12_000)}",
        )
    }

    private fun record(
        file: File?,
        device: String,
        audio: File,
        graphics: File,
        message: String,
    ) {
        runCatching {
            // Each call overwrites the file, so it holds only the latest step. Failures are
            // ignored so diagnostics never break the conversion.
            file?.writeText(
                "$device\nMP3=${audio.length()} octets, CDG=${graphics.length()} octets\n$message",
            )
        }
    }
}
