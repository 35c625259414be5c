/*
 * Exposes the current wall-clock time in milliseconds, read fresh on every access.
 */
package tech.dalmevo.api

val millis: Long
    get() = System.currentTimeMillis()
