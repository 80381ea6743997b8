package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Xmr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Coroutine body for the Send button: calls
 *  [Xmr.transferPrepare], journals the prepared transfer, and
 *  hands the resulting metadata back to the main-thread state
 *  slots (`sendMeta` / `sendPrepared`). Failures surface via a
 *  Main-thread toast ([reportPrepareFailure]). */
suspend fun prepareTransfer(
    dest: String,
    piconero: Long,
    busy: MutableState<Boolean>,
    sendMeta: MutableState<String>,
    sendPrepared: MutableState<Xmr.TxJournal.Entry?>,
) {
    try {
        val prep = Xmr.transferPrepare(dest, piconero)
        // A missing key yields "", which applyPreparedTx reports as a failure instead of
        // confirming.
        val meta = prep.optString("tx_metadata", "")
        val entry = Xmr.TxJournal.prepared(
            dest, piconero, prep.optLong("fee"), meta)
        // State slots are written on Main, never from the IO thread.
        withContext(Dispatchers.Main) {
            applyPreparedTx(meta, entry, busy, sendMeta, sendPrepared)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { reportPrepareFailure(e, busy) }
    }
}
