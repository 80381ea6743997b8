package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

/**
 * Pasted text like "1,000" becomes "1000"; empty input stays empty.
 */
internal class ZapAmountInput(
    private val amountState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(s: String) {
        // Digits only, at most 9 of them so the amount still fits in an Int
        amountState.value = s.filter(Char::isDigit).take(9)
    }
}
