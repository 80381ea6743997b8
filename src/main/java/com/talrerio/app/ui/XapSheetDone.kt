/*
 * Applies a finished transfer result by clearing the busy flag, showing the result and dropping
 * the prepared transaction.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

import com.talrerio.app.core.Xmr

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class XapSheetDone(
    private val r: JSONObject,
    private val busy: MutableState<Boolean>,
    private val done: MutableState<String>,
    private val prepared: MutableState<Xmr.TxJournal.Entry?>,
    private val preparedMeta: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = false
        // Shows tx_hash when the key is present; otherwise the full JSON reply text.
        done.value = r.optString("tx_hash", r.toString())
        prepared.value = null; preparedMeta.value = ""
    }
}
