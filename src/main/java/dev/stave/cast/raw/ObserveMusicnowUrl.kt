package dev.stave.cast.raw

import kotlinx.coroutines.flow.drop

/** A change of the configured status URL wakes the radio arbitration
 *  right away; the current value is skipped. */
internal suspend fun observeMusicnowUrl(observer: RawCastObserver) {
    // drop(1) skips the value seen when collection starts, so only later emissions wake.
    observer.settings.musicnowStatusUrl.drop(1)
        .collect(MusicnowWakeCollector(observer))
}
