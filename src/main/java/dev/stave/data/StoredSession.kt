package dev.stave.data

import dev.stave.domain.model.DidlItem
import kotlin.time.Duration

/**
 * The constructor is internal, so instances are only built inside this module.
 */
data class StoredSession internal constructor(val queue: List<DidlItem.Track>, val queueIndex: Int, val position: Duration)
