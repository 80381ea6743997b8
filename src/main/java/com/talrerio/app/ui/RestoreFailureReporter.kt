/*
 * Clears busy, then toasts the exception's message as a restore failure.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class RestoreFailureReporter(private val e: Exception, private val busy: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setBusy(busy, false)
        Nav.toast("Restore failed: ${e.message}")
    }
}
