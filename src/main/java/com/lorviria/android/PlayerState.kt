/*
 * Holds one immutable snapshot of player state: the loaded project, playback position and flags,
 * import, error and audio messages, a pending companion document, the current timeline frame, and
 * capo, pitch and speed values.
 */
package com.lorviria.android

import com.lorviria.android.core.ImportedProject
import com.lorviria.android.core.TimelineFrame

/**
 * Every field has a default, so PlayerState() is the starting state: no project, zero position and
 * duration, all flags false, speed 1f and an empty frame.
 */
data class PlayerState(
    val project: ImportedProject? = null,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val playing: Boolean = false,
    val buffering: Boolean = false,
    val importing: Boolean = false,
    val errorMessage: String? = null,
    val pendingCompanion: SafDocument? = null,
    val audioWarning: String? = null,
    val frame: TimelineFrame = TimelineFrame(null, emptyList(), null),
    val capo: Int = 0,
    val pitch: Int = 0,
    val speed: Float = 1f
)
