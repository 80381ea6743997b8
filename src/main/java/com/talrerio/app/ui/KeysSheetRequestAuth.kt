package com.talrerio.app.ui

/** Ask for authentication before the secret key can be revealed. */
internal class KeysSheetRequestAuth(
    private val requestAuth: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Only forwards the call; the caller's lambda decides what follows authentication.
        requestAuth()
    }
}
