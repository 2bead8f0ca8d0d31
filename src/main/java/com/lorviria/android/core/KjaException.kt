/*
 * An Exception subclass that carries only a message, with no cause.
 */
package com.lorviria.android.core

class KjaException(message: String) : Exception(message)
