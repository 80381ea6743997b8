package com.talrerio.app.ui

/** Open the XMR wallet sheet. */
internal object NeedWalletOpenXmr : () -> Unit {
    override fun invoke() {
        // Only navigates; the wallet mode is not changed here.
        Nav.openSheet(Sheet("xmr"))
    }
}
