/*
 * Handler that launches on the given scope's IO dispatcher, deletes six Store entries and calls
 * Signer.logout. It then switches to the main thread to refresh Me, close the sheet, reset
 * navigation to welcome and show a toast.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Signer
import com.talrerio.app.core.Store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DeleteAccountLaunchWipe(private val scope: CoroutineScope) : () -> Unit {
    override fun invoke() {
        // Wipe account-scoped storage and the signing key. Reads/writes happen off the main
        // thread.
        scope.launch(Dispatchers.IO) {
            try {
                Store.del("xm.nwc.v1")
                Store.del("xm.xmr.v1")
                Store.del("xm.xmr.mode.v1")
                Store.del("xm.cache.v1")
                Store.del("xm.ui.v1")
                Store.del("xm.relays.v1")
                Signer.logout()
                // The UI calls run on Main, and only after every delete and the logout have
                // returned without throwing.
                withContext(Dispatchers.Main) {
                    Me.refresh()
                    Nav.closeSheet()
                    Nav.reset("welcome")
                    Nav.toast("Account deleted locally")
                }
            } catch (e: Exception) {
                // A throw at any step skips the rest, so entries deleted before it stay deleted,
                // and the UI is left as it was except for the error toast.
                withContext(Dispatchers.Main) { Nav.toast("Delete failed: ${e.message}") }
            }
        }
    }
}
