/*
 * Forwards each new backup text, trimmed of surrounding whitespace, to setBackupText with the held
 * state.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class BackupTextSetter(private val backupText: MutableState<String>) : (String) -> Unit {
    override operator fun invoke(it: String) = setBackupText(backupText, it.trim())
}
