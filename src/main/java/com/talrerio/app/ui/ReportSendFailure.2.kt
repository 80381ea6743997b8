package com.talrerio.app.ui

internal fun reportSendFailure(e: Exception) {
    // A null exception message shows up as the text "null" in the toast.
    Nav.toast("Send failed: " + e.message)
}
