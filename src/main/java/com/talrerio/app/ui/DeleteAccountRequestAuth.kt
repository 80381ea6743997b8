package com.talrerio.app.ui

/**
 * Only forwards to requestAuth, so the caller decides what authentication means.
 */
private class DeleteAccountRequestAuth(private val requestAuth: () -> Unit) : () -> Unit {
    override fun invoke() = requestAuth()
}
