/*
 * Starts the save launcher with a fixed suggested file name; if launching throws, the error
 * message is shown as a toast instead of escaping the click handler.
 */
package com.talrerio.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope

internal class BackupExportSheetSave(
    private val rowScope: RowScope,
    private val saveLauncher: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override operator fun invoke() {
        runCatching { saveLauncher.launch("xm-arcade-backup.txt") }
            .onFailure { e -> Nav.toast("Save failed: ${e.message}") }
    }
}
