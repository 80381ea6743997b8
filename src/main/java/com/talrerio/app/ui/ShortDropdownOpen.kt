/*
 * Callback that opens the shared dropdown by setting a Nav flag.
 */
package com.talrerio.app.ui

internal object ShortDropdownOpen : () -> Unit {
    override fun invoke() {
        Nav.ddOpen = true
    }

}
