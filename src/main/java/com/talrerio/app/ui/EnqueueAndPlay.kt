package com.talrerio.app.ui

import com.talrerio.app.core.Player
import com.talrerio.app.core.Track

/** Queues the track, then starts playing it. */
class EnqueueAndPlay(private val track: Track) : () -> Unit {
    override fun invoke() {
        // Queuing runs first, so the track is already in the queue when play is called.
        Player.enqueue(track)
        Player.play(track)
    }
}
