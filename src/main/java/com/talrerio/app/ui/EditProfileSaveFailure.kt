/*
 * Clears the save busy flag and toasts the exception's message after a failed save.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

class EditProfileSaveFailure(private val e: Exception, private val busy: MutableState<Boolean>,) {
    fun invoke() {
        setEditProfileBusy(busy, false)
        Nav.toast("Save failed: " + e.message)
    }
}
