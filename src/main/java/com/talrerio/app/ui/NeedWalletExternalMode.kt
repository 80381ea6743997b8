package com.talrerio.app.ui

import com.talrerio.app.core.Xmr

/** Use any wallet — open your own XMR app instead of sending in-app. */
internal object NeedWalletExternalMode : () -> Unit {
    override fun invoke() {
        // setMode runs before saveMode so the save follows the mode change.
        Xmr.setMode("external")
        Xmr.saveMode()
        Nav.closeSheet()
        Nav.toast("External wallet mode — sends open your wallet app")
    }
}
