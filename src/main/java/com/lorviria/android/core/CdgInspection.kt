/*
 * Holds a string named sha256 together with a list of warning messages.
 */
package com.lorviria.android.core

data class CdgInspection(
    val sha256: String,
    val warnings: List<String>
)
