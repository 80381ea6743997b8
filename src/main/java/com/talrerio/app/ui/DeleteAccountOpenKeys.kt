/*
 * Swaps the current sheet for the keys sheet by closing it before opening the new one.
 */
package com.talrerio.app.ui

internal object DeleteAccountOpenKeys : () -> Unit {
    override fun invoke() {
        Nav.closeSheet(); Nav.openSheet(Sheet("keys"))
    }
}
