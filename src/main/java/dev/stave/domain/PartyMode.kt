/*
 * Holds one fixed track-count constant, exposed as a compile-time value.
 */
package dev.stave.domain

object PartyMode {
    const val TRACK_COUNT = 42
}
