/*
 * Groups default ceilings for imports, such as 2 GiB for archives and media.
 */
package com.lorviria.android.core

data class ImportLimits(
    val archiveBytes: Long = 2L * 1024 * 1024 * 1024,
    val mediaBytes: Long = 2L * 1024 * 1024 * 1024,
    val jsonBytes: Long = 8L * 1024 * 1024,
    val coverBytes: Long = 16L * 1024 * 1024,
    val entries: Int = 64,
)
