package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

/** Clears the busy spinner and surfaces a "could not prepare"
 *  toast carrying the wallet exception's message.
 *
 *  @param e caught wallet exception.
 *  @param busy button-spinner state cleared before the toast. */
fun reportPrepareFailure(e: Exception, busy: MutableState<Boolean>) {
    busy.value = false
    // A null exception message is interpolated as the literal text "null".
    Nav.toast("Could not prepare: ${e.message}")
}
