/*
 * Discards a prepared transaction by nulling its journal entry and emptying its metadata string
 * together.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

import com.talrerio.app.core.Xmr

internal class XapSheetClearPrepared(
    private val prepared: MutableState<Xmr.TxJournal.Entry?>,
    private val preparedMeta: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        prepared.value = null; preparedMeta.value = ""
    }
}
