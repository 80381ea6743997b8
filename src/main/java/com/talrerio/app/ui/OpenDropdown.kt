package com.talrerio.app.ui

/** Opens the dropdown menu. */
object OpenDropdown : () -> Unit {
    /**
     * Only sets the flag, so calling it while already open changes nothing.
     */
    override fun invoke() { Nav.ddOpen = true }
}
