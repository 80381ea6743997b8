package com.talrerio.app.ui

/** Welcome screen: open the "loginNsec" screen. */
internal object WelcomeLoginNsecClick : () -> Unit {
    /**
     * Stateless, so every call navigates to the same fixed route.
     */
    override fun invoke() { Nav.go("loginNsec") }
}
