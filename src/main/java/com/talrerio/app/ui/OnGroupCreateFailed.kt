package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

/** Failure: clear the busy flag and report the error. */
internal suspend fun onGroupCreateFailed(e: Exception, busyState: MutableState<Boolean>) {
    busyState.value = false
    // A null exception message shows as "null" in the toast.
    Nav.toast("Create failed: ${e.message}")
}
