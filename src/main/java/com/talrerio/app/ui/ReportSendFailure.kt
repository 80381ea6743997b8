package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.WalletErrors

/** Clears the busy spinner and reports a failed send with the
 *  wallet error described for the "Send" action. */
fun reportSendFailure(err: Exception, busy: MutableState<Boolean>) {
    busy.value = false
    // The wording comes from WalletErrors, labelled with the "Send" action.
    Nav.toast(WalletErrors.describe(err, "Send"))
}

internal fun reportSendFailure(e: Exception) {
    // A null exception message shows up as the text "null" in the toast.
    Nav.toast("Send failed: " + e.message)
}
