package com.talrerio.app.ui

/** Open the NWC sheet. */
internal object NeedWalletOpenNwc : () -> Unit {
    override fun invoke() {
        // Only navigates; unlike external mode, nothing is set or saved.
        Nav.openSheet(Sheet("nwc"))
    }
}
