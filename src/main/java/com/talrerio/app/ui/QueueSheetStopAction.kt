/*
 * Stops playback first, then closes the open sheet.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Player

internal object QueueSheetStopAction : () -> Unit {
    override fun invoke() {
        Player.stop()
        Nav.closeSheet()
    }
}
