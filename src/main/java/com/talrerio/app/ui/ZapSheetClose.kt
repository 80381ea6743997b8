/*
 * Callback that only closes the current sheet through Nav.
 */
package com.talrerio.app.ui

internal object ZapSheetClose : () -> Unit {
    override fun invoke() {
        Nav.closeSheet()
    }
}
