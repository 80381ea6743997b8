/*
 * Relays a prepared journal transaction on the IO dispatcher, then hands the outcome to
 * XapSheetDone or XapSheetError on the main thread.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.WalletErrors
import com.talrerio.app.core.Xmr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── Confirm send ───────────────────────────────────────
internal class XapSheetConfirm(
    private val entry: Xmr.TxJournal.Entry,
    private val scope: CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val preparedMeta: androidx.compose.runtime.MutableState<String>,
    private val done: androidx.compose.runtime.MutableState<String>,
    private val prepared: androidx.compose.runtime.MutableState<Xmr.TxJournal.Entry?>
) : () -> Unit {
    override fun invoke() {
    busy.value = true
    // Id and metadata are read before launching, so later changes to the prepared state don't
    // reach this relay.
    val id = entry.id
    val meta = preparedMeta.value
    scope.launch(Dispatchers.IO) {
        try {
            Xmr.TxJournal.approve(id)  // mark as user-approved before relaying
            val r = Xmr.relayTx(id, meta, entry.address, entry.piconero)
            // The amount is stored only after relayTx returns without throwing.
            S.xapPiconero = entry.piconero
            S.save()
            withContext(Dispatchers.Main) {
                XapSheetDone(r, busy, done, prepared, preparedMeta)(this)
            }
        } catch (e: Exception) {
            // anything that is not a definite rejection is journaled as unknown
            if (!WalletErrors.isDefiniteRejection(e)) Xmr.TxJournal.unknown(id, e.message ?: "no response")
            // The error handler runs for every exception, whether or not it was a definite
            // rejection.
            withContext(Dispatchers.Main) { XapSheetError(e, busy)(this) }
        }
    }
    }
}
