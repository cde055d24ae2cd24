package dev.stave.cast.raw

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

/** A content or title change on the same receiver wakes the radio
 *  arbitration right away; the current value is skipped. */
internal suspend fun observeMediaTitles(client: RawCastClient, observer: RawCastObserver) {
    // Equal pairs are filtered out, and the first pair seen is dropped, so starting collection
    // does not wake.
    MediaStatusPairFlow(client.mediaStatus)
        .distinctUntilChanged()
        .drop(1)
        .collect(MediaChangeWakeCollector(observer))
}
