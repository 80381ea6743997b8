/*
 * A reusable callback that toggles playback on the shared player.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Player

internal object MusicTogglePlayer : () -> Unit {
    override fun invoke() {
        Player.toggle()
    }
}
