package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Units
import com.talrerio.app.core.Xmr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Send button handler. Parses the user's amount field into
 *  piconero, validates the destination address format, then
 *  kicks off a wallet-prepare coroutine. On success the result
 *  lands as a journal entry + the metadata string the
 *  wallet-confirm step needs. Validation failures surface as a
 *  toast rather than throwing.
 *
 *  @param scope composition coroutine scope (prepare runs on
 *         IO).
 *  @param amt amount text-field state.
 *  @param addr Monero address text-field state.
 *  @param busy button-spinner / disable flag.
 *  @param sendMeta metadata handle the relay step reads.
 *  @param sendPrepared journaled handle the confirm step shows. */
fun sendClick(
    scope: CoroutineScope,
    amt: MutableState<String>,
    addr: MutableState<String>,
    busy: MutableState<Boolean>,
    sendMeta: MutableState<String>,
    sendPrepared: MutableState<Xmr.TxJournal.Entry?>,
) {
    val p =
        try {
            // The parser's own message is shown; the fallback covers exceptions with no message.
            Units.parseXmrToPiconero(amt.value)
        } catch (e: Exception) {
            Nav.toast(e.message ?: "Enter a valid amount")
            return
        }
    // Checked against the raw field text, while the trimmed copy below is what gets sent.
    if (!Units.isValidMoneroAddressFormat(addr.value)) {
        Nav.toast("That address doesn't look right")
        return
    }
    // Captured before launch, so edits to the field after the tap don't change the destination.
    val dest = addr.value.trim()
    // Set before launching; cleared only by applyPreparedTx or reportPrepareFailure on the Main
    // thread.
    busy.value = true
    // The wallet call runs on IO to keep it off the main thread.
    scope.launch(Dispatchers.IO) {
        prepareTransfer(dest, p, busy, sendMeta, sendPrepared)
    }
}
