/*
 * Calls Acts.doZapOpen with the track's id and author pubkey.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Track

class ZapOpen(private val track: Track) : () -> Unit {
    override fun invoke() {
        Acts.doZapOpen(track.id, track.pubkey)
    }
}
