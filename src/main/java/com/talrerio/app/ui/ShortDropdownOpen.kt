package com.talrerio.app.ui

/**
 * Only sets the flag, so repeated calls leave the dropdown open.
 */
internal object ShortDropdownOpen : Function0<Unit> {
    override fun invoke(): Unit {
        Nav.ddOpen = true
    }

}
