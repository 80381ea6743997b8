/*
 * Text-field callback that stores each edit of the password field for the export check.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class BackupExportSheetSetPassword(
    private val password: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(it: String) { password.value = it }
}
