/*
 * Wraps the given auth request callback as a reusable function object.
 */
package com.talrerio.app.ui

internal class BackupExportSheetRequestAuth(
    private val requestAuth: () -> Unit
) : () -> Unit {
    override operator fun invoke() { requestAuth() }
}
