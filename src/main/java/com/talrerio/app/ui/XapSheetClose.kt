/*
 * Closes the sheet through Nav.closeSheet when invoked.
 */
package com.talrerio.app.ui

internal object XapSheetClose : () -> Unit {
    override fun invoke() {
        Nav.closeSheet()
    }
}
