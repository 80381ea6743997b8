/*
 * Clears saving, then shows either the failure message or a success toast, depending on the write
 * result.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class SaveBackupResultUpdate(
    private val result: Result<Unit>,
    private val saving: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setSaving(saving, false)
        result.exceptionOrNull()?.let { Nav.toast("Save failed: ${it.message}") }
        if (result.isSuccess) {
            Nav.toast("Backup saved and verified")
        }
    }
}
