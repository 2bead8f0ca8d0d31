/*
 * Imports karaoke songs from document URIs, plays them in an ExoPlayer, and publishes playback
 * state and decoded CDG frames as StateFlows. An import runs off the main thread and ends in
 * `open`, which restores per-project settings, swaps the CDG decode coroutine and loads the media
 * into the player. After that, player events and a polling loop both call `samplePlayer`, which
 * refreshes state and feeds positions to the decode coroutine. `cdgEpoch` is shared by `open`,
 * `seekTo`, the discontinuity listener and the decode loop, so frames computed for an outdated
 * position are thrown away. Settings and position go to SharedPreferences through `save`.
 */
package com.lorviria.android

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.mp3.Mp3Extractor
import com.lorviria.android.core.CdgDecoder
import com.lorviria.android.core.CdgImage
import com.lorviria.android.core.CompanionNames
import com.lorviria.android.core.DirectMediaImporter
import com.lorviria.android.core.ImportedProject
import com.lorviria.android.core.KaraokeZipImporter
import com.lorviria.android.core.KjaImporter
import com.lorviria.android.core.MediaSelection
import com.lorviria.android.core.Timeline
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Pairs a playback position with the epoch current when it was requested; the decode loop
     * drops the frame if the epoch has moved on by the time decoding ends.
     */
    private data class CdgRequest(val position: Long, val epoch: Long)

    /**
     * Holds "lastProject" and, per project id, the keys "<id>.position", "<id>.capo", "<id>.pitch"
     * and "<id>.speed".
     */
    private val preferences = application.getSharedPreferences("playback", Context.MODE_PRIVATE)
    private val importer = KjaImporter(File(application.filesDir, "projects"))
    private val cdgDiagnosticFile = File(application.filesDir, "cdg-diagnostic.txt")
    private val mediaImporter = DirectMediaImporter(
        File(application.filesDir, "direct-media"),
        FfmpegCdgConverter(cdgDiagnosticFile),
        FfmpegVideoConverter(File(application.filesDir, "avi-diagnostic.txt"))
    )
    private val zipImporter = KaraokeZipImporter(
        File(application.cacheDir, "zip-imports"),
        mediaImporter
    )
    private val documents = SafCompanionResolver(application)
    /**
     * Set by `open`; `samplePlayer` uses it to map the playback position to the displayed frame.
     */
    private var timeline: Timeline? = null
    private val mutableState = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = mutableState.asStateFlow()
    private val mutableCdgFrame = MutableStateFlow<CdgImage?>(null)
    val cdgFrame: StateFlow<CdgImage?> = mutableCdgFrame.asStateFlow()
    /**
     * Null when the open project has no CDG graphics, so `requestCdgFrame` does nothing then.
     */
    private var cdgRequests: Channel<CdgRequest>? = null
    private var cdgJob: Job? = null
    /**
     * Bumped on open, seek and position discontinuity; any pending request carrying an older value
     * is discarded when decoded.
     */
    private var cdgEpoch = 0L
    /**
     * Last position sent to the decoder; -1 forces the next request through even if the position
     * is unchanged.
     */
    private var lastCdgPosition = -1L
    /**
     * -1 means `cdgClock` has no anchor and must take the player's reported position; `clockNanos`
     * is the `System.nanoTime` of the anchor.
     */
    private var clockMs = -1L
    private var clockNanos = 0L

    val player: ExoPlayer = ExoPlayer.Builder(application).build().apply {
        // The `true` flag lets the player manage audio focus itself.
        setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            true
        )
        // Pauses playback when audio output becomes noisy, as when headphones are unplugged.
        setHandleAudioBecomingNoisy(true)
        addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                // A jump in position makes in-flight frames stale and the extrapolated clock
                // meaningless, so both are reset.
                cdgEpoch++
                lastCdgPosition = -1L
                clockMs = -1L
            }

            override fun onEvents(player: Player, events: Player.Events) = samplePlayer()
            override fun onPlayerError(error: PlaybackException) {
                pause()
                val hasCdg = state.value.project?.cdgGraphics != null
                // Follows the cause chain at most five levels deep and joins the messages with
                // arrows; a cause with no message contributes its class name.
                val details = generateSequence<Throwable>(error) { it.cause }
                    .take(5)
                    .joinToString(" → ") { it.message ?: it.javaClass.simpleName }
                // Only CDG projects log to the diagnostic file; a failed write is swallowed by
                // `runCatching`.
                if (hasCdg) viewModelScope.launch(Dispatchers.IO) {
                    runCatching {
                        cdgDiagnosticFile.appendText(
                            "\nLecture Media3 : ${error.errorCodeName}\n${details.take(3000)}\n"
                        )
                    }
                }
                // CDG projects show the raw cause chain, cut to 500 characters; other projects get
                // a generic format hint.
                mutableState.value = mutableState.value.copy(
                    errorMessage = if (hasCdg) {
                        "CDG — lecture Android impossible (${error.errorCodeName}) : ${details.take(500)}"
                    } else {
                        "Lecture impossible (${error.errorCodeName}). Vérifiez le format du média inclus."
                    }
                )
            }
        })
    }

    init {
        // Reopen the project that was playing last time.
        preferences.getString("lastProject", null)?.let { id ->
            mutableState.value = mutableState.value.copy(importing = true)
            viewModelScope.launch {
                try {
                    // The stored id's "media-" prefix decides which importer reloads it;
                    // cancellation is rethrown so the ViewModel scope can stop the job, and any
                    // other failure leaves an error instead of a project.
                    val project = runInterruptible(Dispatchers.IO) {
                        if (id.startsWith("media-")) mediaImporter.load(id) else importer.load(id)
                    }
                    open(project)
                }
                catch (failure: CancellationException) { throw failure }
                catch (failure: Exception) {
                    mutableState.value = mutableState.value.copy(
                        importing = false,
                        errorMessage = "Le dernier projet ne peut pas être restauré. Importez-le à nouveau. ${failure.message ?: ""}"
                    )
                }
            }
        }
        // Polls every 33 ms while playing and every 150 ms otherwise, and saves every 30th pass:
        // about once a second while playing and every 4.5 s when idle.
        viewModelScope.launch {
            var count = 0
            while (true) {
                samplePlayer()
                if (++count >= 30) {
                    save()
                    count = 0
                }
                delay(if (player.isPlaying) 33 else 150)
            }
        }
    }

    fun importProject(uri: Uri) {
        importDocuments(listOf(uri))
    }

    fun importDocuments(uris: List<Uri>) = startImport(uris)

    fun useCompanionFolder(uri: Uri) {
        // `pendingCompanion` is set only when an MP3 or CDG import found no companion file and
        // needs folder access.
        val selected = state.value.pendingCompanion ?: return
        startImport(listOf(selected.uri), uri)
    }

    fun openPendingMp3Alone() {
        val selected = state.value.pendingCompanion ?: return
        // Only a pending MP3 may be played without its companion; a pending CDG is ignored here.
        if (CompanionNames.extension(selected.name) == "mp3") startImport(listOf(selected.uri), audioOnly = true)
    }

    fun useSelectedCompanion(uri: Uri) {
        val selected = state.value.pendingCompanion ?: return
        // Imports the original file together with the companion the user picked by hand.
        startImport(listOf(selected.uri, uri))
    }

    fun cancelCompanionRequest() {
        mutableState.value = state.value.copy(pendingCompanion = null, errorMessage = null)
    }

    private fun startImport(
        uris: List<Uri>,
        authorizedFolder: Uri? = null,
        audioOnly: Boolean = false
    ) {
        // A second import while one is running is dropped, not queued.
        if (uris.isEmpty() || state.value.importing) return
        pause()
        mutableState.value = mutableState.value.copy(importing = true, errorMessage = null, pendingCompanion = null)
        viewModelScope.launch {
            try {
                val result = runInterruptible(Dispatchers.IO) {
                    val selected = uris.map(documents::document)
                    val first = selected.singleOrNull()
                    // A single ZIP is streamed straight into the ZIP importer.
                    if (first != null && CompanionNames.extension(first.name) == "zip") {
                        ImportResult(project = documents.media(first).open().use { zipImporter.import(it) })
                    } else {
                        // A lone MP3 or CDG needs its partner file; if `resolve` finds none, the
                        // result carries the document so the UI can ask for a folder.
                        val resolved = if (
                            !audioOnly && first != null && CompanionNames.extension(first.name) in setOf("mp3", "cdg")
                        ) {
                            // The granted folder is remembered before resolving so the lookup can
                            // search it.
                            authorizedFolder?.let { documents.rememberFolder(it) }
                            documents.resolve(first, authorizedFolder)
                                ?: return@runInterruptible ImportResult(needsFolder = first)
                        } else selected
                        val media = resolved.map(documents::media)
                        // A KJA selection must be exactly one file; `single()` throws for more,
                        // and that surfaces as the import error message.
                        val project = if (MediaSelection.resolve(media.map { it.name }).isKja) {
                            media.single().open().use(importer::import)
                        } else {
                            mediaImporter.import(media)
                        }
                        ImportResult(project = project)
                    }
                }
                // No project means a companion is still missing; an error is shown only when the
                // folder the user just granted did not contain it.
                if (result.project == null) mutableState.value = state.value.copy(
                    importing = false,
                    pendingCompanion = result.needsFolder,
                    errorMessage = if (authorizedFolder != null) {
                        "Le fichier choisi n’a pas été retrouvé dans ce dossier. Autorisez le dossier qui contient la chanson."
                    } else null
                ) else open(result.project)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                mutableState.value = mutableState.value.copy(
                    importing = false,
                    errorMessage = failure.message ?: "Import impossible."
                )
            }
        }
    }

    private data class ImportResult(
        val project: ImportedProject? = null,
        val needsFolder: SafDocument? = null
    )

    private suspend fun open(project: ImportedProject) {
        /**
         * Restored values are clamped to the same ranges the setters enforce; a stored NaN or
         * infinite speed falls back to 1.
         */
        val capo = preferences.getInt("${project.id}.capo", 0).coerceIn(0, 12)
        val pitch = preferences.getInt("${project.id}.pitch", 0).coerceIn(-6, 6)
        val speed = preferences.getFloat("${project.id}.speed", 1f).takeIf(Float::isFinite)?.coerceIn(.5f, 1.5f) ?: 1f
        val restored = preferences.getLong("${project.id}.position", 0).coerceAtLeast(0)
        /**
         * Decoding and the first frame at the restored position are computed before the previous
         * project is torn down.
         */
        val decoder = project.cdgGraphics?.let { runInterruptible(Dispatchers.Default) { CdgDecoder.load(it) } }
        val restoredFrame = decoder?.let { runInterruptible(Dispatchers.Default) { it.frameAt(restored) } }

        /**
         * The old decode job is cancelled and awaited, then its channel closed, so it cannot
         * publish a frame for the old project.
         */
        cdgJob?.cancelAndJoin()
        cdgRequests?.close()
        cdgEpoch++
        lastCdgPosition = -1L
        clockMs = -1L
        // Only the latest requested CDG position matters, older ones are dropped.
        cdgRequests = decoder?.let { Channel(Channel.CONFLATED) }
        timeline = Timeline(project.song)
        /**
         * Replacing the whole state also clears `importing`, any error and any pending companion.
         */
        mutableState.value = PlayerState(project = project, capo = capo, pitch = pitch, speed = speed)
        mutableCdgFrame.value = restoredFrame
        if (decoder != null) {
            val channel = requireNotNull(cdgRequests)
            cdgJob = viewModelScope.launch {
                try {
                    // The channel is conflated, so a slow decode skips straight to the newest
                    // request.
                    for (next in channel) {
                        val frame = runInterruptible(Dispatchers.Default) { decoder.frameAt(next.position) }
                        // Published only if nothing moved in between: a request made at epoch 4
                        // and finished after a seek raised the epoch to 5 is dropped.
                        if (next.epoch == cdgEpoch && state.value.project?.id == project.id) mutableCdgFrame.value = frame
                    }
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    // After a decode failure the channel stays referenced but closed, so later
                    // `trySend` calls fail silently and no more frames are decoded.
                    channel.close()
                    pause()
                    mutableState.value = state.value.copy(
                        errorMessage = "CDG — décodage impossible : ${failure.message}"
                    )
                }
            }
        }
        /**
         * Loading never starts playback; the user must press play.
         */
        player.playWhenReady = false
        val mediaItem = MediaItem.fromUri(Uri.fromFile(project.media))
        /**
         * CDG projects load the media through an MP3 extractor with index seeking enabled; other
         * projects use the default media item path.
         */
        if (decoder != null) {
            val extractors = DefaultExtractorsFactory().setMp3ExtractorFlags(
                Mp3Extractor.FLAG_ENABLE_INDEX_SEEKING
            )
            player.setMediaSource(
                ProgressiveMediaSource.Factory(DefaultDataSource.Factory(getApplication()), extractors)
                    .createMediaSource(mediaItem),
                restored
            )
        } else player.setMediaItem(mediaItem, restored)
        /**
         * Pitch in semitones becomes a frequency ratio of 2^(n/12): +6 gives about 1.414 and -6
         * about 0.707.
         */
        player.playbackParameters = PlaybackParameters(speed, Math.pow(2.0, pitch / 12.0).toFloat())
        player.prepare()
        preferences.edit().putString("lastProject", project.id).apply()
        samplePlayer()
    }

    fun togglePlayback() {
        if (state.value.project != null && !state.value.importing) {
            // A finished track counts as stopped, so toggling restarts it from 0; an idle player,
            // such as after an error, is prepared again.
            if (player.playWhenReady && player.playbackState != Player.STATE_ENDED) pause() else {
                mutableState.value = mutableState.value.copy(errorMessage = null)
                if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
                if (player.playbackState == Player.STATE_IDLE) player.prepare()
                player.play()
                samplePlayer()
            }
        }
    }

    fun pause() {
        player.pause()
        samplePlayer()
        save()
    }

    fun seekTo(positionMs: Long) {
        state.value.project ?: return
        if (state.value.importing) return
        // The epoch is bumped before seeking so frames requested for the old position are
        // discarded.
        cdgEpoch++
        lastCdgPosition = -1L
        clockMs = -1L
        val duration = state.value.durationMs
        // With an unknown duration (0) only the lower bound is enforced.
        val maxPosition = if (duration > 0) duration else Long.MAX_VALUE
        player.seekTo(positionMs.coerceIn(0L, maxPosition))
        samplePlayer()
        save()
    }

    fun setCapo(value: Int) {
        // Capo is only stored and published; it does not change the player's parameters.
        mutableState.value = state.value.copy(capo = value.coerceIn(0, 12))
        save()
    }

    fun setPitch(value: Int) {
        mutableState.value = state.value.copy(pitch = value.coerceIn(-6, 6))
        applyParameters()
    }

    fun setSpeed(value: Float) {
        if (value.isFinite()) {
            mutableState.value = state.value.copy(speed = value.coerceIn(.5f, 1.5f))
            applyParameters()
        }
    }

    private fun applyParameters() {
        val pitchRatio = Math.pow(2.0, state.value.pitch / 12.0).toFloat()
        player.playbackParameters = PlaybackParameters(state.value.speed, pitchRatio)
        samplePlayer()
        save()
    }

    private fun samplePlayer() {
        val current = mutableState.value
        if (current.project == null) return
        val position = player.currentPosition.coerceAtLeast(0)
        val durationValue = player.duration
        // An unset or non-positive duration is reported as 0, which `seekTo` treats as unknown.
        val duration = if (durationValue == C.TIME_UNSET || durationValue <= 0) 0L else durationValue
        val playbackState = player.playbackState
        // Reflects the intent to play, so buffering while `playWhenReady` is set still counts as
        // playing.
        val playing = player.playWhenReady && playbackState != Player.STATE_ENDED
        val buffering = playbackState == Player.STATE_BUFFERING
        // Warns only once the player is ready and no audio track was selected.
        val audio = if (playbackState == Player.STATE_READY && !player.currentTracks.isTypeSelected(C.TRACK_TYPE_AUDIO)) {
            "Le média inclus ne possède pas de piste audio sélectionnable."
        } else null
        mutableState.value = current.copy(
            positionMs = position,
            durationMs = duration,
            playing = playing,
            buffering = buffering,
            audioWarning = audio,
            frame = timeline?.at(position) ?: current.frame
        )
        requestCdgFrame()
    }

    /**
     * Requests are skipped when the clock returns the same position as the last request, so a
     * paused player sends nothing new.
     */
    fun requestCdgFrame() {
        val requests = cdgRequests ?: return
        val position = cdgClock()
        if (position == lastCdgPosition) return
        lastCdgPosition = position
        requests.trySend(CdgRequest(position, cdgEpoch))
    }

    // Extrapolates the playback position between player updates and eases small drifts,
    // so CDG frames advance smoothly instead of in coarse jumps.
    private fun cdgClock(): Long {
        val reportedMs = player.currentPosition.coerceAtLeast(0)
        // When not playing, the anchor is dropped and the reported position is used as is.
        if (!player.isPlaying) {
            clockMs = -1L
            return reportedMs
        }
        val now = System.nanoTime()
        val anchored = clockMs
        if (anchored >= 0) {
            // Wall time is scaled by playback speed: 20 ms elapsed at speed 1.5 advances the
            // estimate by 30 ms.
            val elapsedMs = ((now - clockNanos) / 1_000_000.0 * player.playbackParameters.speed).toLong()
            val estimateMs = anchored + elapsedMs
            val drift = reportedMs - estimateMs
            // Small drifts are corrected by an eighth: with an anchor of 1000, estimate 1030 and
            // reported 1010, the clock becomes 1028. `maxOf` keeps it from going back before the
            // anchor, and a drift of 80 ms or more re-anchors on the reported position.
            if (kotlin.math.abs(drift) < 80L) {
                clockMs = maxOf(anchored, estimateMs + drift / 8)
                clockNanos = now
                return clockMs
            }
        }
        clockMs = reportedMs
        clockNanos = now
        return reportedMs
    }

    private fun save() {
        val current = state.value
        val projectId = current.project?.id ?: return
        // Position is read from the player directly, not from state, so it is current even between
        // polls.
        preferences.edit()
            .putLong("$projectId.position", player.currentPosition.coerceAtLeast(0))
            .putInt("$projectId.capo", current.capo)
            .putInt("$projectId.pitch", current.pitch)
            .putFloat("$projectId.speed", current.speed)
            .apply()
    }

    /**
     * The decode pipeline stops first, then state is saved while the player can still report its
     * position, and only then is the player released.
     */
    override fun onCleared() {
        cdgRequests?.close()
        cdgJob?.cancel()
        save()
        player.release()
        super.onCleared()
    }
}
