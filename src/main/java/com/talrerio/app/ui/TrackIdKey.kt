package com.talrerio.app.ui

import com.talrerio.app.core.Track

/** Item key for track entries: the track id. */
object TrackIdKey : (Track) -> Any? {
    /**
     * Lazy list keys must be unique, so two tracks sharing an id in one list fail.
     */
    override fun invoke(track: Track) = track.id
}
