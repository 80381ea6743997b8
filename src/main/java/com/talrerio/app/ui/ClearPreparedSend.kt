package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Xmr

/** Drops any in-flight prepared-send state so the sheet rolls
 *  back from the confirmation step to the form.
 *
 *  @param sendPrepared journal-entry handle to clear.
 *  @param sendMeta wallet-metadata blob to discard. */
fun clearPreparedSend(
    sendPrepared: MutableState<Xmr.TxJournal.Entry?>,
    sendMeta: MutableState<String>,
) {
    // An empty string is the "nothing prepared" value, matching the empty check in
    // applyPreparedTx.
    sendPrepared.value = null
    sendMeta.value = ""
}
