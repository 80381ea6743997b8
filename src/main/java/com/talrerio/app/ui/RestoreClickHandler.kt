/*
 * Handles a restore tap: an empty backup or password only shows a toast. Otherwise it sets busy
 * and launches DecryptBackupTask on Dispatchers.IO in the given scope.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class RestoreClickHandler(
    private val scope: CoroutineScope,
    private val backupText: MutableState<String>,
    private val password: MutableState<String>,
    private val busy: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (getBackupText(backupText).isEmpty() || getPassword(password).isEmpty()) { Nav.toast("Enter backup and password"); return }
        // Busy is set before the launch, and each outcome of the task resets it on the main
        // thread.
        setBusy(busy, true)
        scope.launch(Dispatchers.IO) { DecryptBackupTask(backupText, password, busy)() }
    }
}
