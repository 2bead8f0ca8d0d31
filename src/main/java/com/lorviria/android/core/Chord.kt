/*
 * Holds a chord label with its start and end as doubles.
 */
package com.lorviria.android.core

data class Chord(val start: Double, val end: Double, val label: String)
