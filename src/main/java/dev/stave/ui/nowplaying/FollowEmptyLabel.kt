package dev.stave.ui.nowplaying

// Status label while observing a device that isn't live: "Connecting" until it was seen
// live or the wait elapsed, then "Waiting". Null otherwise.
internal class FollowEmptyLabel {
    suspend operator fun invoke(obs: Boolean, live: Boolean, saw: Boolean, waited: Boolean, name: String?): String? {
        // A null name falls back to the word "device".
        val who = name ?: "device"
        return when {
            // Not live while observing the device → status (two-stage).
            obs && !live -> when {
                // Having seen the device live, or the wait elapsing, switches to "Waiting".
                !saw && !waited -> "Connecting to $who…"
                else -> "Waiting for $who…"
            }
            else -> null
        }
    }
}
