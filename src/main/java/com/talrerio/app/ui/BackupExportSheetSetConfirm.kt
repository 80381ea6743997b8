/*
 * Text-field callback that stores each edit of the confirm field for the export check.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class BackupExportSheetSetConfirm(
    private val confirm: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(it: String) { confirm.value = it }
}
