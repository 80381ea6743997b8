/*
 * Click action that marks the sheet busy, then calls relaySend on the IO dispatcher with the
 * prepared journal entry, its id, the send metadata and the state holders it updates.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Xmr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PaySheetPayAction(
    private val e: Xmr.TxJournal.Entry,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val sendMeta: MutableState<String>,
    private val done: MutableState<String?>,
    private val sendPrepared: MutableState<Xmr.TxJournal.Entry?>
) : () -> Unit {
    override fun invoke() {
        busy.value = true
        val id = e.id
        // The metadata is read before launch, so the value passed is the one current at the click.
        val s = sendMeta.value
        scope.launch(Dispatchers.IO) {
            relaySend(id, s, e, busy, done, sendPrepared, sendMeta)
        }
    }
}
