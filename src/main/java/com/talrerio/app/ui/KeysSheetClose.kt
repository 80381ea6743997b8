package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

/** Hide the secret-key block and clear the auth flag and any revealed key. */
internal class KeysSheetClose(
    private val showState: MutableState<Boolean>,
    private val authPassedState: MutableState<Boolean>,
    private val nsecState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Same reset as hiding through the toggle, but unconditional, so repeated calls leave the
        // same state.
        showState.value = false
        authPassedState.value = false
        nsecState.value = null
    }
}
