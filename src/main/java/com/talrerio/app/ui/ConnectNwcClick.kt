/*
 * Connects a wallet from the URI in shared state and confirms it works by fetching the balance,
 * all off the main thread. The busy flag is set before the work starts and cleared on both the
 * success and failure paths.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Nwc
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** "Connect wallet" — connects with the NWC URI and probes the balance to check it works. */
internal class ConnectNwcClick(private val scope: CoroutineScope, private val uri: MutableState<String>, private val busy: MutableState<Boolean>, private val connected: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
      // An empty URI only shows a toast and never sets busy.
      if (uri.value.isEmpty()) { Nav.toast("Paste an NWC URI first"); return }
      busy.value = true
      scope.launch(Dispatchers.IO) {
        try {
          // If the balance fetch throws, the connection counts as failed.
          Nwc.connect(uri.value); Nwc.getBalanceMsats()
          withContext(Dispatchers.Main) { busy.value = false; connected.value = true; Nav.toast("Wallet connected"); Nav.closeSheet() }
        } catch (e: Exception) {
          // Undoes the partial connect, ignoring any error so busy is still cleared.
          try { Nwc.disconnect() } catch (_: Exception) {}
          withContext(Dispatchers.Main) { busy.value = false; Nav.toast("Connect failed: ${e.message}") }
        }
      }
    }
}
