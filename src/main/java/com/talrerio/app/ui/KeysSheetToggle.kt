package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

/**
 * Show / hide the secret-key block. Hiding also clears the auth flag and the
 * revealed key.
 */
internal class KeysSheetToggle(
    private val showState: MutableState<Boolean>,
    private val authPassedState: MutableState<Boolean>,
    private val nsecState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Hiding resets auth and drops the key, so revealing again needs new authentication.
        if (showState.value) {
            showState.value = false
            authPassedState.value = false
            nsecState.value = null
        } else {
            // Showing leaves the auth flag and the stored key unchanged.
            showState.value = true
        }
    }
}
