/*
 * Saves the entered RPC URL and credentials, switches to rpc mode, and checks the node off the
 * main thread, setting the busy flag before the work and clearing it on success or failure.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Xmr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RpcConnect(
    private val scope: CoroutineScope,
    private val url: androidx.compose.runtime.MutableState<String>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val user: androidx.compose.runtime.MutableState<String>,
    private val pass: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
    // Only an empty URL is rejected; user and password may stay blank.
    if (url.value.isEmpty()) { Nav.toast("Enter the RPC URL"); return }
    busy.value = true
    scope.launch(Dispatchers.IO) {
        try {
            Xmr.cfg.url = url.value; Xmr.cfg.user = user.value; Xmr.cfg.pass = pass.value
            Xmr.saveCfg(); Xmr.setMode("rpc"); Xmr.saveMode()
            // Settings and mode are already persisted at this point, so if this check throws they
            // stay stored while the failure toast shows.
            Xmr.status()
            withContext(Dispatchers.Main) { busy.value = false; Nav.toast("Monero connected"); Nav.closeSheet() }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { busy.value = false; Nav.toast("Node failed: ${e.message}") }
        }
    }
    }
}
