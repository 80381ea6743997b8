/*
 * Clears and saves the Monero mode, then closes the sheet and shows a toast.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Xmr

internal object XmrDisconnect : () -> Unit {
    override fun invoke() {
        Xmr.mode = null
        Xmr.saveMode()
        Nav.closeSheet()
        Nav.toast("Monero disconnected")
    }
}
