/*
 * Clears busy first, so it is reset even if login throws. It then logs in with the key, closes the
 * sheet and resets navigation to "shorts". Any failure there only toasts its message.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Signer

internal class RestoreSession(private val sk: ByteArray, private val busy: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setBusy(busy, false)
        try {
            Signer.loginLocal(sk); Nav.closeSheet(); Nav.reset("shorts"); Nav.toast("Backup restored")
        } catch (e: Exception) {
            Nav.toast("Restore failed: ${e.message}")
        }
    }
}
