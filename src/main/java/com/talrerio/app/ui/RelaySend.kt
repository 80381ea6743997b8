package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.WalletErrors
import com.talrerio.app.core.Xmr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Approves the journal entry, then relays the prepared tx. On
 *  success the tx hash is shown and the prepared-send state is
 *  cleared; on failure the entry is marked Unknown unless the
 *  wallet definitely rejected it, and the error is reported.
 *
 *  @param id journal-entry id passed to approve/relay/unknown.
 *  @param meta tx-metadata blob from sendPrepared.
 *  @param entry prepared entry; address/piconero reused for the relay call.
 *  @param busy button-spinner state; cleared on completion/failure.
 *  @param done display slot for the tx hash on success.
 *  @param sendPrepared cleared on success.
 *  @param sendMeta metadata blob cleared on success. */
suspend fun relaySend(
    id: String,
    meta: String,
    entry: Xmr.TxJournal.Entry,
    busy: MutableState<Boolean>,
    done: MutableState<String?>,
    sendPrepared: MutableState<Xmr.TxJournal.Entry?>,
    sendMeta: MutableState<String>,
) {
    try {
        // Approval is journaled before the relay; if this throws, no relay is attempted, but the
        // catch below still runs.
        Xmr.TxJournal.approve(id)
        // Address and amount come from the journaled entry, not the current form fields.
        val r = Xmr.relayTx(id, meta, entry.address, entry.piconero)
        withContext(Dispatchers.Main) {
            finishSend(r, busy, done, sendPrepared, sendMeta)
        }
    } catch (e: Exception) {
        // A failure that isn't a definite rejection means the tx may
        // have gone out — journal it as Unknown.
        if (!WalletErrors.isDefiniteRejection(e)) {
            // A null message is journaled as "no response"; definite rejections are not marked
            // Unknown.
            Xmr.TxJournal.unknown(id, e.message ?: "no response")
        }
        // Reported whether or not the entry was marked Unknown; prepared state is kept for another
        // try.
        withContext(Dispatchers.Main) { reportSendFailure(e, busy) }
    }
}
