/*
 * Click action that starts playback of its captured track through Player.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Player
import com.talrerio.app.core.Track

internal class QueueSheetPlayAction(
    private val t: Track
) : () -> Unit {
    override fun invoke() {
        Player.play(t)
    }
}
