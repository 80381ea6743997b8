/*
 * Validates the entered amount and address, then asks the wallet on an IO coroutine to prepare a
 * transfer. Busy is set before launching and cleared on Main in both outcomes. The entry and its
 * metadata are published only when metadata comes back.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

import com.talrerio.app.core.Units
import com.talrerio.app.core.Xmr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class XapSheetSend(
    private val scope: CoroutineScope,
    private val amt: MutableState<String>,
    private val addr: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val preparedMeta: MutableState<String>,
    private val prepared: MutableState<Xmr.TxJournal.Entry?>,
) : () -> Unit {
    override fun invoke() {
        // A parse failure toasts the exception message and returns before busy is touched.
        val piconero = try {
            Units.parseXmrToPiconero(amt.value)
        } catch (e: Exception) {
            Nav.toast(e.message ?: "Enter a valid amount")
            return
        }
        if (!Units.isValidMoneroAddressFormat(addr.value))
            return Nav.toast("That address doesn't look right")
        // Captured before launching, so later edits to the field cannot change the destination.
        val dest = addr.value.trim()
        busy.value = true
        scope.launch(Dispatchers.IO) {
            try {
                val r = Xmr.transferPrepare(dest, piconero)
                val meta = r.optString("tx_metadata", "")
                val entry = Xmr.TxJournal.prepared(dest, piconero, r.optLong("fee"), meta)
                withContext(Dispatchers.Main) {
                    busy.value = false
                    // Empty tx_metadata leaves nothing to approve, so the entry built above is
                    // dropped.
                    if (meta.isEmpty()) Nav.toast("Wallet did not return the transaction to approve")
                    else { preparedMeta.value = meta; prepared.value = entry }
                }
            } catch (e: Exception) { withContext(Dispatchers.Main) {
                busy.value = false; Nav.toast("Could not prepare: ${e.message}")
            } }
        }
    }
}
