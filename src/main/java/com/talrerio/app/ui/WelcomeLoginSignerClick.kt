package com.talrerio.app.ui

/** Welcome screen: open the "loginSigner" screen. */
internal object WelcomeLoginSignerClick : () -> Unit {
    /**
     * Holds no state, so every click behaves identically.
     */
    override fun invoke() { Nav.go("loginSigner") }
}
