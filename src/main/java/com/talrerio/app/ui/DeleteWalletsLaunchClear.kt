/*
 * Handler that launches on the given scope's IO dispatcher to disconnect Nwc and Xmr and delete
 * their two Store entries. It then closes the sheet and shows a toast on Main.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Nwc
import com.talrerio.app.core.Store
import com.talrerio.app.core.Xmr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DeleteWalletsLaunchClear(private val scope: CoroutineScope) : () -> Unit {
    override fun invoke() {
        // Disconnect NWC + XMR and clear their stored settings off the main thread.
        scope.launch(Dispatchers.IO) {
            try {
                Nwc.disconnect()
                Xmr.disconnect()
                Store.del("xm.nwc.v1")
                Store.del("xm.xmr.v1")
                withContext(Dispatchers.Main) {
                    Nav.closeSheet()
                    Nav.toast("Wallets cleared")
                }
            } catch (e: Exception) {
                // Any exception skips the remaining steps and the success UI, and only its message
                // is toasted on Main.
                withContext(Dispatchers.Main) { Nav.toast("Delete failed: ${e.message}") }
            }
        }
    }
}
