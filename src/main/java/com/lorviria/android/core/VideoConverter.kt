/*
 * Converts a source file into an output file; interruption may throw.
 */
package com.lorviria.android.core

import java.io.File

fun interface VideoConverter {
    @Throws(InterruptedException::class)
    fun convert(source: File, output: File)
}
