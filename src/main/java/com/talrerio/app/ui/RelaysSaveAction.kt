/*
 * Hands the edited main and group relay lists to RelayPool, asks it to refresh its probes, then
 * shows a confirmation and closes the sheet.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.RelayPool

internal class RelaysSaveAction(private val list: MutableState<List<String>>, private val glist: MutableState<List<String>>) : () -> Unit {
        override fun invoke() {
            RelayPool.setRelays(list.value)
            RelayPool.setGroupRelays(glist.value)
            // Both lists are set before this call, so the refresh runs after the new lists are in
            // place.
            RelayPool.refreshProbes()
            Nav.toast("Relays saved")
            Nav.closeSheet()
        }
    }
