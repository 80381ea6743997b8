package com.talrerio.app.ui

import com.talrerio.app.core.Player
import com.talrerio.app.core.Track

/** Queues the track and shows a "Queued" toast. */
class EnqueueWithToast(private val track: Track) : () -> Unit {
    override fun invoke() {
        Player.enqueue(track)
        // The toast appears only after enqueue returns; if enqueue throws, no toast is shown.
        Nav.toast("Queued")
    }
}
