/*
 * Disconnects the wallet synchronously and clears the connected flag.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Nwc

/** Disconnects the connected wallet. */
internal class DisconnectNwcClick(private val connected: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
      // If disconnect throws, connected stays true and no toast shows.
      Nwc.disconnect(); connected.value = false; Nav.toast("NWC disconnected")
    }
}
