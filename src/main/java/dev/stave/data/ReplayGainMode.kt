package dev.stave.data

/** Which ReplayGain tag, if any, is applied per track. */
enum class ReplayGainMode {
    /**
     * OFF applies no tag; TRACK and ALBUM choose which one.
     */
    OFF,
    TRACK,
    ALBUM,
}
