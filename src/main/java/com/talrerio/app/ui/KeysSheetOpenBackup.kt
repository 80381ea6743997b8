package com.talrerio.app.ui

/** Jump to the backup export sheet. */
internal object KeysSheetOpenBackup : () -> Unit {
    override fun invoke() {
        // Opens the backup sheet directly, with no auth check here.
        Nav.openSheet(Sheet("backupExport"))
    }
}
