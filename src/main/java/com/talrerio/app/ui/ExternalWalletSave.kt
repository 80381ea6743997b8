/*
 * Checks the stored address format, then switches to external mode, saves the address as the
 * config label, persists both and closes the sheet.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Units
import com.talrerio.app.core.Xmr

internal class ExternalWalletSave(
    private val addr: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
    // An invalid format stops here, leaving mode and config unchanged.
    if (!Units.isValidMoneroAddressFormat(addr.value)) { Nav.toast("Invalid Monero address"); return }
    Xmr.setMode("external")
    Xmr.cfg.label = addr.value
    Xmr.saveMode()
    Xmr.saveCfg()
    Nav.toast("External wallet set — Xaps will open wallet app")
    Nav.closeSheet()
    }
}
