/*
 * Caps: 512 MiB archive, 2 GiB extracted, 4096 entries.
 */
package com.lorviria.android.core

data class KaraokeZipLimits(
    val archiveBytes: Long = 512L * 1024 * 1024,
    val extractedBytes: Long = 2L * 1024 * 1024 * 1024,
    val entries: Int = 4096,
)
