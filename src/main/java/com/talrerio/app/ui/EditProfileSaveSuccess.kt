/*
 * After a save, clears the busy flag, calls Me.refresh, closes the sheet and chooses the toast
 * text from res.ok.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.PublishRes

class EditProfileSaveSuccess(private val res: PublishRes, private val busy: MutableState<Boolean>,) {
    fun invoke() {
        setEditProfileBusy(busy, false)
        Me.refresh()
        Nav.closeSheet()
        Nav.toast(if (res.ok) "Profile saved" else "No relay accepted it")
    }
}
