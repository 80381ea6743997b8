/*
 * Checks the password fields and the key source, then encrypts the local secret key on the IO
 * dispatcher, decrypts it again with the same password and publishes the text only when the bytes
 * match. The busy flag is set before launch and cleared on the main thread whether the export
 * succeeds or fails.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.BackupCodec
import com.talrerio.app.core.Signer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class BackupExportSheetExport(
    private val scope: CoroutineScope,
    private val password: MutableState<String>,
    private val confirm: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val exported: MutableState<String?>
) : () -> Unit {
    override operator fun invoke() {
        if (password.value.length < 8) { Nav.toast("Password too short"); return }
        if (password.value != confirm.value) { Nav.toast("Passwords don't match"); return }
        // Export needs a local signer with a key held in memory.
        if (Signer.method != "local" || Signer.localSk == null) {
            Nav.toast("Only local keys can be exported"); return
        }
        busy.value = true
        scope.launch(Dispatchers.IO) {
            try {
                val sk = Signer.localSk!!
                val enc = BackupCodec.encrypt(sk, password.value)
                // A backup that does not decrypt back to the same key is never shown.
                val rt = BackupCodec.decrypt(enc, password.value)
                if (!rt.contentEquals(sk)) throw RuntimeException("Read-back verification failed")
                withContext(Dispatchers.Main) {
                    busy.value = false
                    exported.value = enc
                    Nav.toast("Backup created and verified")
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    busy.value = false
                    Nav.toast("Backup failed: ${e.message}")
                }
            }
        }
    }
}
