/*
 * Copies the exported backup text; exported must already be set, or the !! throws.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class BackupExportSheetCopy(
    private val exported: MutableState<String?>
) : () -> Unit {
    override operator fun invoke() { Acts.copyText(exported.value!!, "Backup copied") }
}
