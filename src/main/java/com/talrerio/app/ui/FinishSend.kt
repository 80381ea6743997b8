package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Xmr
import org.json.JSONObject

/** Stamps the success state for a completed relay: clears
 *  `busy`, displays the tx hash from [r] (or the raw JSON
 *  fallback if the wallet didn't return one), and drops the
 *  now-stale prepared-send state.
 *
 *  @param r successful relay JSON.
 *  @param busy button-spinner state cleared here.
 *  @param done tx-hash display state.
 *  @param sendPrepared prepared-send entry cleared in lockstep.
 *  @param sendMeta metadata string cleared in lockstep with [sendPrepared]. */
fun finishSend(
    r: JSONObject,
    busy: MutableState<Boolean>,
    done: MutableState<String?>,
    sendPrepared: MutableState<Xmr.TxJournal.Entry?>,
    sendMeta: MutableState<String>,
) {
    busy.value = false
    // Without a "tx_hash" key, the whole relay JSON is shown so the result is still visible.
    done.value = r.optString("tx_hash", r.toString())
    // Prepared state is dropped only after a successful relay, so the same metadata can't be
    // relayed twice.
    sendPrepared.value = null
    sendMeta.value = ""
}
