/*
 * Clears the busy flag and toasts the failure with the exception's message.
 */
package com.talrerio.app.ui

fun goFailed(e: Exception, busy: androidx.compose.runtime.MutableState<Boolean>) {
    busy.value = false
    Nav.toast("Studio failed: ${e.message}")
}
