/*
 * Carries a loaded import's id, folder, media file, song and optional CDG file.
 */
package com.lorviria.android.core

import java.io.File

data class ImportedProject(val id: String, val directory: File, val media: File, val song: KjaSong, val cdgGraphics: File? = null)
