/*
 * A single-method hook that writes audio and graphics to an output file and may be interrupted.
 */
package com.lorviria.android.core

import java.io.File

fun interface CdgConverter {
    @Throws(InterruptedException::class)
    fun convert(audio: File, graphics: File, output: File)
}
