/*
 * Decrypts the backup with the password on the caller's dispatcher, then switches to
 * Dispatchers.Main. A decrypted key goes to RestoreSession and any Exception goes to
 * RestoreFailureReporter. Each of them receives busy and clears it.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.BackupCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DecryptBackupTask(
    private val backupText: MutableState<String>,
    private val password: MutableState<String>,
    private val busy: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        try {
            val sk = BackupCodec.decrypt(getBackupText(backupText), getPassword(password))
            withContext(Dispatchers.Main) { RestoreSession(sk, busy)() }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { RestoreFailureReporter(e, busy)() }
        }
    }
}
