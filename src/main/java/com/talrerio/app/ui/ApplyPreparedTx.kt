package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Xmr

/** Stashes the wallet-returned metadata + journaled entry so the
 *  next composition renders the confirmation step.
 *  If the wallet handed back empty metadata, reports a clear
 *  failure instead of putting up a confirmation with nothing to
 *  relay against.
 *
 *  @param meta wallet-supplied prepared-tx metadata (may be empty).
 *  @param entry journal entry returned alongside [meta].
 *  @param busy button-spinner state cleared here on completion.
 *  @param sendMeta destination state for the metadata string.
 *  @param sendPrepared destination state for the journal entry. */
fun applyPreparedTx(
    meta: String,
    entry: Xmr.TxJournal.Entry,
    busy: MutableState<Boolean>,
    sendMeta: MutableState<String>,
    sendPrepared: MutableState<Xmr.TxJournal.Entry?>,
) {
    // Cleared on both branches, so the spinner never stays on after a prepare returns.
    busy.value = false
    // Empty metadata leaves both slots untouched, so the form stays up and no confirmation is
    // shown.
    if (meta.isEmpty()) {
        Nav.toast("Wallet did not return the transaction to approve")
    } else {
        // Both slots are filled together; the confirm step shows the entry and the relay reads the
        // metadata.
        sendMeta.value = meta
        sendPrepared.value = entry
    }
}
