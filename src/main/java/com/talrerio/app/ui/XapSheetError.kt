/*
 * Ends a failed wallet call by clearing the busy flag, then toasting the error text
 * WalletErrors.describe builds from it and "Xap".
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

import com.talrerio.app.core.WalletErrors

import kotlinx.coroutines.CoroutineScope

internal class XapSheetError(
    private val err: Exception,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = false
        Nav.toast(WalletErrors.describe(err, "Xap"))
    }
}
